package com.evrinex.script;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The MetricsViewer displays the metrics found in the latest metrics folder. It
 * computes the latest metrics folder by looking at the given metrics folder. The folder
 * is expected to be the main folder under which all individual metrics folders are found.
 * The individual metrics folders are compared lexicographically, so the most recent one
 * is the last one in sorted order. Only the search-query files of a metrics folder are displayed.
 * 
 * The MetricsViewer creates a timer for monitoring the changes on the metrics folder and it also creates a timer
 * for displaying the metrics of each monitoring cycle. 
 * 
 * CONFIGURATION
 * 
 * The metrics folder is read from the properties file with the key com.evrinex.metrics, otherwise
 * the default value /data/backup/metrics is used. The monitoring cycles, as well as the initial
 * delay and the viewer's display frequency are optional.
 */
public class MetricsViewer
{
	/**
	 * java.util.Timer runs on a non-daemon thread, so this loader timer keeps the process alive
	 * after main returns; it is never cancelled.
	 */
	private Timer metricsLoaderTimer	= new Timer();
	/**
	 * Viewer for the folder in currentMetricsFolder. The loader task replaces it whenever a
	 * lexicographically newer folder appears. It is only touched from the loader timer's single
	 * thread.
	 */
	private Timer metriceViewerTimer;
	
	/**
	 * Configures the metrics monitoring functionality.
	 * 
	 * @param initialDelay Delay in miliseconds between the application run and the first monitoring task execution.
	 * @param loaderPeriod Time in miliseconds between two consequtive monitoring tasks.
	 * @param viewerPeriod Time in miliseconds between two consequtive displays.
	 * @param output Stream where the metrics are displayed.
	 * @param startFromInPercent Percentage of the metrics data from which the display starts.
	 * @param metricsFolder The folder that is monitored for changes.
	 */
	public MetricsViewer (long initialDelay, long loaderPeriod, long viewerPeriod, OutputStream output, double startFromInPercent, String metricsFolder)
	{
		// The loader and each viewer both wait initialDelay. With the main() defaults the first
		// scan runs after 1 s, rescans run hourly and one record is printed per second.
		metricsLoaderTimer.scheduleAtFixedRate(new InnerMetricsLoaderTimer (output, startFromInPercent, metricsFolder, initialDelay, viewerPeriod), initialDelay, loaderPeriod);
	}
	
	/**
	 * The MetricsLoaderTimer task monitors changes on the given metrics folder. When a newer metrics
	 * folder is found, the timer creates a new metrics viewer timer that displays the metrics data
	 * (search queries) from that folder and cancels the previous one.
	 */
	private class InnerMetricsLoaderTimer extends TimerTask
	{
		private OutputStream output;
		private double startFromInPercent;
		private long initialDelay;
		private long viewerPeriod;
		private String metricsFolder;
		private String currentMetricsFolder;
		
		public InnerMetricsLoaderTimer (OutputStream output, double startFromInPercent, String metricsFolder, long initialDelay, long viewerPeriod)
		{
			this.output 				= output;
			this.startFromInPercent		= startFromInPercent;
			this.initialDelay			= initialDelay;
			this.viewerPeriod			= viewerPeriod;
			this.metricsFolder			= metricsFolder;
		}
		
		@Override
		public void run()
		{
			try
			{
				IFileDownloader downloader	= FileFactory.getDownloaderInstance();
				List<String> files			= downloader.getFileIdentifiers (metricsFolder);
				if (files == null || files.isEmpty())
				{
					return;
				}
				
				Collections.sort (files);
				// Needs at least two slashes in the path; otherwise substring throws and the catch
				// below reports it. Example: "/m/b/x/q.log" gives "/m/b".
				String tempLatestMetricsFolder = files.get (files.size() - 1);
				// the folder two levels above the latest file
				tempLatestMetricsFolder	= tempLatestMetricsFolder.substring (0,
																			 tempLatestMetricsFolder.lastIndexOf ("/", tempLatestMetricsFolder.lastIndexOf ("/") - 1));
				
				// if the current metrics is older (lexicographically) compared to the one found now, update the metrics viewer
				// to point to the new metrics folder.
				if (currentMetricsFolder == null || currentMetricsFolder.compareTo (tempLatestMetricsFolder) < 0)
				{
					// If building the viewer task throws, currentMetricsFolder stays unchanged.
					// The old viewer keeps running and the next cycle retries the same folder.
					InnerMetricsViewerTimer viewerTask = new InnerMetricsViewerTimer (output, downloader.getFileIdentifiers (tempLatestMetricsFolder), startFromInPercent);
					Timer tempTimer = new Timer();
					tempTimer.scheduleAtFixedRate (viewerTask, initialDelay, viewerPeriod);
					
					if (metriceViewerTimer != null)
					{
						metriceViewerTimer.cancel();
					}
					
					metriceViewerTimer		= tempTimer;
					// Set only after the switch has succeeded, so a failure earlier in this block
					// leads to a retry.
					currentMetricsFolder	= tempLatestMetricsFolder;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try
				{
					// Errors also go to the display stream, so they appear among the metrics
					// lines.
					output.write (e.getMessage().getBytes());
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The MetricsViewerTimer task displays the search queries of a single metrics folder.
	 *
	 */
	private class InnerMetricsViewerTimer extends TimerTask
	{
		/**
		 * Stays null when no files were given; run() then prints "Metrics Data is empty." every
		 * period.
		 */
		private List<InnerMetricsDataBean> metricsData;
		private OutputStream output;
		/**
		 * Position of the next record to print. Each extractMetricsData call recomputes it.
		 */
		private int index			= 0;
		
		public InnerMetricsViewerTimer (OutputStream output, List<String> files, double startFromInPercent) throws PersistenceException, IOException, ParseException
		{
			this.output		= output;
			
			if (files == null || files.isEmpty())
			{
				return;
			}
			
			IFileDownloader downloader	= FileFactory.getDownloaderInstance();
			metricsData					= new ArrayList	<InnerMetricsDataBean>();
			InputStream input;
			for (String file : files)
			{
				if (file.contains ("/search-query."))
				{
					input			= downloader.downloadAsStream (file);
					// Each call re-sorts the whole accumulated list and resets index, so the final
					// start point covers all files together.
					try
					{
						extractMetricsData (metricsData, input, startFromInPercent);
					}
					finally
					{
						IOUtils.close (input);
					}
				}
			}
		}
		
		/**
		 * Reads tab-separated rows and skips blank lines, '#' lines and rows with fewer than 17
		 * fields. Date or number parse errors propagate and abort the viewer construction. The
		 * start index is computed as (int)(percent * size) / 100: 25 over 200 records gives 50,
		 * and 12.5 over 10 records gives 125 / 100 = 1.
		 */
		private void extractMetricsData (List<InnerMetricsDataBean> metricsData, InputStream input, double startFromInPercent) throws IOException, ParseException
		{
			if (metricsData == null || input == null)
			{
				return;
			}
			
			BufferedReader reader		= new BufferedReader (new InputStreamReader (input));
			String line					= null;
			String[] array;
			InnerMetricsDataBean metricsDataBean;
			// A new formatter per call, since SimpleDateFormat instances are not thread-safe.
			// Column 7 must match this pattern.
			DateFormat dateFormat		= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z");
			
			while ((line = reader.readLine()) != null)
			{
				line	= line.trim();
				if (StringUtil.isEmpty (line) || line.startsWith ("#"))
				{
					continue;
				}
				
				array	= line.split ("\t");
				if (array.length > 18)
				{
					metricsDataBean				= new InnerMetricsDataBean();
					metricsDataBean.date		= dateFormat.parse (array[7]);
					metricsDataBean.searchTerm	= array[11];
					// A filter column of two characters or fewer counts as no filter.
					metricsDataBean.hasFilter	= (array[12].length() > 2);
					metricsDataBean.category	= array[13];
					metricsDataBean.searchResults	= Integer.parseInt (array[18]);
					
					metricsData.add (metricsDataBean);
				}
			}
			
			// make sure that the metrics distributed in the report are ordered by time
			Collections.sort (metricsData, new Comparator()
			{
				@Override
				public int compare (Object obj1, Object obj2)
				{
					InnerMetricsDataBean metricsDataBean1		= (InnerMetricsDataBean)obj1;
					InnerMetricsDataBean metricsDataBean2		= (InnerMetricsDataBean)obj2;
					return metricsDataBean1.date.compareTo (metricsDataBean2.date);
				}
			});
			
			// the starting point where the displaying should start
			index	= (int)(startFromInPercent * metricsData.size()) / 100;
		}
		
		@Override
		public void run()
		{
			try
			{
				if (metricsData == null || metricsData.isEmpty())
				{
					output.write ("Metrics Data is empty.".getBytes());
				}
				else
				{
					// Wraps to the first record after the last, so the display loops forever. This
					// also covers start percentages of 100 or more.
					if (index >= metricsData.size())
					{
						index	= 0;
					}
					
					InnerMetricsDataBean metrics	= metricsData.get (index++);
					// Fixed-width columns of 30, 30, 20, 10 and 15 characters; longer values are
					// cut by formatToSize.
					output.write ((formatToSize (metrics.date.toString(), 30) + 
								  formatToSize (metrics.searchTerm, 30) +
								  formatToSize (metrics.category, 20) +
								  formatToSize (Integer.toString (metrics.searchResults), 10) +
								  formatToSize (metrics.hasFilter ? "filter-on" : "-", 15) + "\n").getBytes());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Left-aligns and pads the string to size; null becomes blanks. Longer values are cut to size
	 * - 3 characters plus "...", so "abcdefghijkl" at size 10 becomes "abcdefg...". All callers
	 * pass sizes of at least 10, so size - 3 is never negative.
	 */
	private String formatToSize (String string, int size)
	{
		if (string == null)
		{
			string	= "";
		}
		
		if (string.length() > size)
		{
			if (string.length() > 3)
			{
				string	= string.substring (0, size - 3) + "...";
			}
			else
			{
				string	= "...";
			}
		}
		
		return String.format ("%-" + size + "s", string);
	}
	
	private class InnerMetricsDataBean
	{
		/** Date of the metrics recorded. */
		private Date date;

		/** Search term. */
		private String searchTerm;

		/** <code>true</code> if the query has filter, <code>false</code> otherwise. */
		private boolean hasFilter;

		/** Number of search results. */
		private int searchResults;

		/** Search Category. */
		private String category;
	}

	/**
	 * args[0] is the start percentage. An unparseable value is reported and 0 is used.
	 */
	public static void main (String[] args)
	{
		double startFromInPercent	= 0;
		if (args != null && args.length != 0)
		{
			try
			{
				startFromInPercent	= Double.parseDouble (args[0]);
			}
			catch (NumberFormatException e)
			{
				System.out.println ("The provided argument is not a double: " + args[0] + "\n");
			}
	
		}
		
		// The instance is not kept; the loader timer's thread keeps the program running.
		new MetricsViewer (PropertiesManager.getProperties().getLongProperty ("com.evrinex.mv.initial.delay", 1000),
						   PropertiesManager.getProperties().getLongProperty ("com.evrinex.mv.loader.period", 3600000),
						   PropertiesManager.getProperties().getLongProperty ("com.evrinex.mv.viewer.period", 1000),
						   System.out, startFromInPercent, PropertiesManager.getProperties().getProperty ("com.evrinex.metrics", "/data/backup/metrics"));
	}
}
