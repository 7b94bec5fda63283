/*
 * Controller for logged-in users that handles one action: when the action parameter is "submit",
 * it finds the temp path in the semicolon-separated actionParams and loads the entry stored there.
 * It then picks that entry's std:oc1 category and passes the entry to ShareEntry.submit with a
 * token cut from the path. Any other request, or a submit without a temp path, only renders the
 * page.
 */
package com.evrinex.share.controller;

import com.evrinex.framework.security.User;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.framework.web.ILoginRequired;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.share.dwr.ShareEntry;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class MySeek extends BaseController implements ILoginRequired {
	public static final String SUBMIT_ACTION = "submit";
	public static final String ACTION_PARAMS_TEMP_PATH = "tempPath";

	public MySeek(String page) {
		super(page);
	}

	@Override
	public ModelAndView handleRequestSecured(HttpServletRequest request,
			HttpServletResponse response, User user) throws Exception {

		String action = request.getParameter("action");
		if (!StringUtil.isEmpty(action) && action.equalsIgnoreCase(SUBMIT_ACTION)) {
			String actionParams = request.getParameter("actionParams");
			if (!StringUtil.isEmpty(actionParams)) {
				// actionParams takes the form key|value;key|value, so
				// "tempPath|/tmp/abc123/item.xml" yields the temp path "/tmp/abc123/item.xml".
				String[] params = StringUtil.stringToArray(actionParams, ";");
				String tempPath = null;
				// get the temp path
				for (String paramPair : params) {
					String[] keyValue = StringUtil.stringToArray(paramPair, "|");
					// Keys are matched case-insensitively, and the first tempPath pair wins.
					if (keyValue[0].equalsIgnoreCase(ACTION_PARAMS_TEMP_PATH)) {
						tempPath = keyValue[1];
						break;
					}
				}

				if (!StringUtil.isEmpty(tempPath)) {
					Entry entry = EntryUtil.retrieveEntry(tempPath);

					// get the category from the entry object
					Category category = null;
					// If no category uses the std:oc1 scheme, category stays null, and null is
					// what gets submitted.
					for (Map.Entry<String, Category> categoryPair : entry.getCategories().entrySet()) {
						if (categoryPair.getValue().getScheme().equalsIgnoreCase("std:oc1")) {
							category = categoryPair.getValue();
							break;
						}
					}

					// get the tempId
					String token = tempPath.substring(0, tempPath.lastIndexOf("/"));
					// With the line above, this takes the second-to-last path segment:
					// "/tmp/abc123/item.xml" gives "/tmp/abc123" and then "abc123".
					token = token.substring(token.lastIndexOf("/") + 1);
					ShareEntry.submit(token, entry, category, user, false);
				}
			}
		}

		return new ModelAndView(getPage(request));
	}
}
