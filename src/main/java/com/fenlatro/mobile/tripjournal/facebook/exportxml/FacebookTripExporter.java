package com.fenlatro.mobile.tripjournal.facebook.exportxml;

import android.content.Context;
import android.content.Intent;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.emailexport.kmzexport.kmz.ExportException;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournal.exporter.TemplateFiller;
import com.fenlatro.mobile.tripjournal.model.ApplicationSettings;
import com.fenlatro.mobile.tripjournal.model.MediaExport;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Static helpers that write the trip XML file, upload it, and own one shared HTTP client.
 */
public class FacebookTripExporter {
	
	private static final String TAG = "FacebookTripExporter";

	 private static final String USER_AGENT = "User-Agent";
	 
 	 /**
 	  * Shared between exportXml and endHttpConnection. It is replaced on every upload and set to
 	  * null after shutdown.
 	  */
 	 private static DefaultHttpClient httpClient;

    
    /**
     * Create one XML file for the whole trip.
     * @param context a given context.
     * @param tripId the tripId to be used when creating the xml.
     * @return created xml file.
     * @throws ExportException in case of an error.
     */
    public static File createXmlFile(Context context, int tripId) throws ExportException {
        OutputStream dumpStream = null;
        File dumpFile = null;
        try {
            // create
            Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
            // The mkdirs result is not checked, so a missing folder shows up only when the file
            // stream is opened.
            File dir = new File(TripJournalApplication.APPLICATION_FOLDER + "/exportXML");
            dir.mkdirs();
            // The timestamp keeps repeated exports of one trip apart, e.g. "Rome
            // 1400000000000.xml". A path separator in the name becomes '_', so the file stays in dir.
            dumpFile = new File(dir, trip.getName().replace(File.separatorChar, '_') + " " + System.currentTimeMillis() + ".xml");

            // record the XML export only if there isn't one yet for this trip/account pair
            String account = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName();
            MediaExport resumableMediaExport = PersistenceClient.getDaoFactory().getMediaExportDao().getFacebookXmlMediaExport(tripId, account);
            if(resumableMediaExport == null) {
                // Both records are saved before any XML is written, so a later failure leaves them
                // stored.
                addExportedFacebookXmlMediaExport(context, tripId);
                addExportedFacebookXmlTripMediaExport(context, tripId);
            }

            dumpStream = new BufferedOutputStream(new FileOutputStream(dumpFile));

            FacebookXmlDocumentTemplateFiller documentTemplateFiller = new FacebookXmlDocumentTemplateFiller(context);
            // The progress callback does nothing, so XML writing reports no progress.
            documentTemplateFiller.fillValues(dumpStream, trip, new TemplateFiller.ProgressSender() {
                @Override
                public void changeProgress(int progressInPercent) {
                }
            });
        }
        catch (IOException e) {
            // I/O errors, other exceptions and OutOfMemoryError are all rethrown as
            // ExportException with the same message.
            LoggingUtil.e(TAG, "An I/O exception has occured", e);
            throw new ExportException("An error occurred when creating the XML trip.", e);
        }
        catch(Exception e) {
            LoggingUtil.e(TAG, "Error when writing to file!", e);
            throw new ExportException("An error occurred when creating the XML trip.", e);
        }
        catch (OutOfMemoryError e) {
            // Errors are not Exceptions, so out-of-memory needs its own catch.
            LoggingUtil.e(TAG, "OOM!", e);
            throw new ExportException("An error occurred when creating the XML trip.", e);
        } finally {

            try {
            	// The stream is null when the failure happened before the file was opened.
            	if(dumpStream!= null){
            		dumpStream.close();
            	}
            	
            } catch (IOException e) {
                LoggingUtil.e(TAG, "Error when closing the fileWriter.");
                // An exception thrown here replaces any ExportException already thrown from the
                // try block.
                throw new ExportException("An error occurred when creating the XML trip.", e);
            }
        }

        // The file is returned only after its stream closed without error.
        return dumpFile;
    }
    
    /**
     * Send the created xml to the Facebook server.
     * @param context a given context.
     * @param tripId the tripId to be used when exporting the xml.
     * @param accessToken the accessToken to be used in the request.
     * @param inputFile xml to be exported.
     * @return the response from the server.
     * @throws ExportException in case of an error.
     */
    public static String exportXml(Context context, int tripId, String accessToken, File inputFile) throws ExportException {
        String responseData = null;
        HttpPost request = null;
        // A null file is handled as "not logged in". The error screen opens and null is returned;
        // no exception is thrown.
        if(inputFile == null) {
            // open error activity with the error "you've not been logged in to Facebook"
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, ErrorMessageActivity.class);
            // Required because the context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(ErrorMessageActivity.MESSAGE_KEY, R.string.Not_logged_in_to_Facebook);
            context.startActivity(intent);
        }
        else {
            String urlToXmlServlet = context.getString(R.string.Facebook_export_server_url);
            // The token is URL-encoded with the platform default charset. It goes in as format
            // argument {0}, and "UTF-8" goes in as {1}.
            urlToXmlServlet = MessageFormat.format(urlToXmlServlet, URLEncoder.encode(accessToken), "UTF-8");
            request = new HttpPost(urlToXmlServlet);
            ApplicationSettings applicationSettings = PersistenceClient.getDaoFactory().getApplicationSettingsDao().getApplicationSettings();
            // Sent as "<app name> <app version>".
            request.addHeader(USER_AGENT, applicationSettings.getAppName() + " " + applicationSettings.getAppVersion());
            MultipartEntity multipartEntity = new MultipartEntity();
            FileBody fileBody = new FileBody(inputFile);
            // The multipart part is named after the file.
            multipartEntity.addPart(inputFile.getName(), fileBody);
            request.setEntity(multipartEntity);
            try {
                // Every upload builds a new client and connection manager, which replaces the
                // previous one.
                createHttpClient();
                HttpResponse response = httpClient.execute(request);
                InputStream inputStream = response.getEntity().getContent();
                // The whole response body is read into memory. A read error fails the upload like
                // any other I/O error.
                responseData = convertStreamToString(inputStream);
            } catch (IOException e) {
                LoggingUtil.e(TAG, "The request could not be executed!", e);
                // I/O failures get the localized connection message; any other failure gets a
                // fixed English message.
                throw new ExportException(context.getString(R.string.Internet_connection_problem), e);
            } catch(Exception e) {
                LoggingUtil.e(TAG, "An error occurred when creating the XML trip.", e);
                throw new ExportException("An error occurred when creating the XML trip.", e);
            }
        }
        return responseData;
    }

    /**
     * Create the HttpClient that will be used in the whole export to Facebook xml process.
     */
    private static void createHttpClient() {
        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        // The pool allows up to 30 connections in total and 30 per route.
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        // Turns off "Expect: 100-continue", so the multipart body is sent without waiting for an
        // interim response.
        params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);
    }


    /**
     * Receive the InputStream and convert it to a String.
     * @param inputStream exported from the connection.
     * @return the converted String.
     * @throws IOException if the stream cannot be read.
     */
    private static String convertStreamToString(InputStream inputStream) throws IOException {
        // With no charset given, the reader uses the platform default.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        try {
            while((line = bufferedReader.readLine()) != null) {
                // Every line, including the last, ends with "\n", so "\r\n" endings come back as
                // "\n".
                stringBuilder.append(line + "\n");
            }
        } catch (IOException e) {
            LoggingUtil.e(TAG, "Error when reading the stream!");
            throw e;
        }
        finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                LoggingUtil.e(TAG, "Error when closing the stream!");
            }
        }
        return stringBuilder.toString();
    }


    public static void endHttpConnection () {
        // Shutdown runs on a new thread so the caller is not blocked. Afterwards the client is
        // null, and the next upload creates a new one.
        new Thread(new Runnable() {
            public void run() {
                if (httpClient != null)
                {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                    LoggingUtil.d(TAG, "Facebook connection ended...");
                }
            }
        }).start();
    }


    /**
     * Save a FACEBOOK_XML MediaExport for the trip and the current Facebook account.
     * @param context a given context.
     * @param tripId the exported trip.
     */
    private static void addExportedFacebookXmlMediaExport(Context context, int tripId) {
        MediaExport mediaExport = new MediaExport();
        mediaExport.setTripId(tripId);
        mediaExport.setExportedTo(ExportType.FACEBOOK);
        UUID uuid = UUID.randomUUID();
        // Stores the sum of the UUID's two 64-bit halves as a decimal string. The long addition
        // wraps, so the value can be negative.
        mediaExport.setAdditionalInformation(String.valueOf(uuid.getMostSignificantBits() + uuid.getLeastSignificantBits()));
        String account = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName();
        mediaExport.setExportAccount(account);
        mediaExport.setUploadType("FACEBOOK_XML");
        PersistenceClient.getDaoFactory().getMediaExportDao().saveMediaExport(mediaExport);
    }

    /**
     * Save a TRIP MediaExport for the trip and the current Facebook account.
     * @param context a given context.
     * @param tripId the exported trip.
     */
    private static void addExportedFacebookXmlTripMediaExport(Context context, int tripId) {
        MediaExport mediaExport = new MediaExport();
        mediaExport.setTripId(tripId);
        mediaExport.setExportedTo(ExportType.FACEBOOK);
        UUID uuid = UUID.randomUUID();
        mediaExport.setAdditionalInformation(String.valueOf(uuid.getMostSignificantBits() + uuid.getLeastSignificantBits()));
        String account = new AccountStorage(context).getAccount(ExportType.FACEBOOK).getUserName();
        mediaExport.setExportAccount(account);
        mediaExport.setUploadType("TRIP");
        // Only the TRIP record gets privacy 1; the FACEBOOK_XML record leaves it unset.
        mediaExport.setPrivacy(1);
        PersistenceClient.getDaoFactory().getMediaExportDao().saveMediaExport(mediaExport);
    }
}
