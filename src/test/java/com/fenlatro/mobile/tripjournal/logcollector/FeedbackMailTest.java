/*
 * Drives both feedback progress screens against the local Trip Journal server and checks the mail
 * each one sends. It checks the sender, subject, body, user and phone fields, and expects a log
 * archive only when one is asked for. send() builds the screen from intent extras and waits for
 * its OK button. It then takes the oldest recorded mail off the server's list, so each call checks
 * its own mail.
 */
package com.fenlatro.mobile.tripjournal.logcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournallite.R;

import host.Host;
import host.TripJournalServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The feedback mail, with the logs (through the logcat stand-in) and without, sent to the Trip
 * Journal server by both feedback progress screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMailTest {

    private static TripJournalServer.Mail send(Class<? extends Activity> screen, boolean withLogs) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("EmailAddress", "anna@example.org").putExtra("EmailSubject", "Crash")
                .putExtra("EmailBody", "It stopped").putExtra("EmailAttachment", withLogs).putExtra("UserName", "Anna");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Polls every 50 ms for up to 60 s, idling the main looper, until the OK button shows that
        // sending has ended.
        for (long end = System.currentTimeMillis() + 60000;
                activity.findViewById(R.id.kmz_export_ok_button).getVisibility() != View.VISIBLE; Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.EmailProgress_success),
                ((TextView) activity.findViewById(R.id.kmz_export_done_message)).getText().toString());
        // remove(0) consumes the mail, so the next send() finds its own mail at the head of the
        // list.
        TripJournalServer.Mail mail = TripJournalServer.MAILS.remove(0);
        assertEquals("sendMailFeedback", mail.method);
        assertEquals("anna@example.org", mail.fields.get("from"));
        assertEquals("Crash", mail.fields.get("subject"));
        assertEquals("It stopped", mail.fields.get("body"));
        assertEquals("Anna", mail.fields.get("phoneUser"));
        assertTrue(mail.fields.get("phoneOs").startsWith("Android: v."));
        assertTrue(mail.fields.containsKey("phoneType") && mail.fields.containsKey("phoneLocale")
                && mail.fields.containsKey("phoneNetwork"));
        assertEquals(withLogs ? 1 : 0, mail.attachments.size());
        return mail;
    }

    @Test
    public void feedbackReachesTheServerWithThePhoneFieldsAndOnRequestTheLogs() throws Exception {
        // The web services and the log stream start before the list is cleared and the warning is
        // logged, so the warning can reach the logs attached below.
        Host.startWebServices();
        Host.streamLog();
        TripJournalServer.MAILS.clear();
        Log.w("FeedbackMailTest", "something to report");

        // The attachment named ErrorLogs.zip is a zip whose first entry, LogCat.txt, must contain
        // the warning.
        ZipInputStream logs = new ZipInputStream(new ByteArrayInputStream(
                send(FeedBackEmailProgressActivity.class, true).attachments.get("ErrorLogs.zip")));
        ZipEntry entry = logs.getNextEntry();
        assertEquals("LogCat.txt", entry.getName());
        assertTrue(IOUtils.toString(logs, "UTF-8").contains("something to report"));

        // The second screen, without logs, must send a mail with no attachment.
        send(EmailProgressActivity.class, false);
    }
}
