package com.evrinex.cv.client;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * This class is using for create HttpURLConnection for CV application
 */
public class ConvertClientNet {
    private static final Logger LOGGER = Logger.getLogger(ConvertClient.class);
    private static int ConnectTimeout = 1000 * 60 * 10;
    private static int ReadTimeout = 1000 * 60 * 10;
    private static List<String> CVURLS = new ArrayList<String>();
    
    static {
        String defaultEnv = PropertiesManager.getProperties().getProperty("com.evrinex.cv.default.env", Constants.ENV);
        Properties hostProperty = PropertiesManager.getProperties("host-" + defaultEnv + ".properties");
        if (hostProperty != null) {
            List<String> sites = hostProperty.getPropertyNames("cv-site");
            for (String site : sites) {
                String host = hostProperty.getProperty(site);
                CVURLS.add("http://" + host + ":11111/ConversionService");
            }
        }
        // getProperties never returns null: a missing host file gives no sites
        if (CVURLS.isEmpty()) {
            CVURLS.add("http://localhost:11111/ConversionService");
        }
    }
    
    /**
     * Open a http URL connection to CV server
     * @return HttpURLConnection 
     *          The connection of CV server
     * @throws Exception
     *          Thrown when there is any problem when initial <code>HttpURLConnection</code>
     */
    public static HttpURLConnection openConnection() throws Exception {
        try {

             URL url = new URL(chooseURL());
             HttpURLConnection conn = (HttpURLConnection) url.openConnection();

             conn.setDoInput(true);
             conn.setDoOutput(true);
             conn.setUseCaches(false);
             conn.setRequestMethod("POST");

             conn.setConnectTimeout(ConnectTimeout);
             conn.setReadTimeout(ReadTimeout);
             return conn;

        }
        catch (Exception e) {
             throw new Exception("HttpConnection Configuration Exception", e);
        }
    }

    private static String chooseURL(){
        Random rd = new Random();
        return CVURLS.get(rd.nextInt(CVURLS.size()));
    }
    /**
     * Send <code>ConversionContext</code> to CV server
     * @param conn HttpURLConnection
     *          The connection of CV server 
     * @param context 
     *          The converting job information. 
     * @throws Exception
     *          Thrown when there is any problem during the conversion
     */
    public static void sendRequest(HttpURLConnection conn, ConversionContext context)
            throws Exception {
        LOGGER.info("Start sending request");
        DataOutputStream dos = null;

        // Send request
        try {
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(com.evrinex.cv.Constants.JobXMLKey + "=" + URLEncoder.encode(context.toXML(), "utf-8"));
            dos.flush();
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
        LOGGER.info("Finished sending request");
    }

    /**
     * Receive a String from CV server indicates the finish of the conversion
     * @param conn HttpURLConnection
     *          The connection of CV server 
     * @return
     *          A String to indicate the finish of the conversion
     * @throws Exception
     *          Thrown when there is any problem during the conversion
     */
    public static String receiveResponse(HttpURLConnection conn)
            throws Exception {
        LOGGER.info("Start receiving data from server.");
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        try {
            String buffer;
            while ((buffer = reader.readLine()) != null) {
                builder.append(buffer);
            }
        } finally {
            reader.close();
        }
        LOGGER.info("Finish receiving data from server.");
        return builder.toString();
    }
}
