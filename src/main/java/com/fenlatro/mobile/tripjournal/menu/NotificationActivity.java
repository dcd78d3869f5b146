package com.fenlatro.mobile.tripjournal.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournallite.R;

/**
 * Notification shown as a popup window.
 */
public class NotificationActivity extends Activity {
    
    /**
     * The key used to store the notification type enumeration name as String.
     */
    public static final String NOTIFICATION_TYPE = "StorageNotificationType";
    
    /**
     * The key used to store the allow-continue flag.
     */
    public static final String ALLOW_CONTINUE = "AllowContinue";

    /**
     * Notification types that can be displayed as pop-ups.
     */
    public enum Notification {
        /**
         * Indicates that the storage space on the device is out of space.
         */
        OUT_OF_STORAGE {
            @Override
            protected int getMessage() {
                return R.string.main_menu_message_sd_card_full;
            }
        },
        /**
         * The SD Card is not mounted to the device.
         */
        SD_CARD_NOT_MOUNTED {
            @Override
            protected int getMessage() {
                return R.string.main_menu_message_no_sd_card;
            }
        },
        /**
         * Video file was deleted from disk.
         */
        VIDEO_DELETED {
            @Override
            protected int getMessage() {
                return R.string.Video_deleted;
           }
        };

        /**
         * Each constant returns the string resource id shown as its message, so a new type must
         * implement this.
         */
        protected abstract int getMessage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // remove activity title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // fullscreen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Must come after requestWindowFeature, because requesting a window feature once content
        // is set throws.
        setContentView(R.layout.main_menu_popup);

        // The intent must carry NOTIFICATION_TYPE holding an exact constant name, such as
        // "VIDEO_DELETED". Missing extras or a null name cause a NullPointerException, and an
        // unknown name makes valueOf throw IllegalArgumentException.
        String notificationName = this.getIntent().getExtras().getString(NotificationActivity.NOTIFICATION_TYPE);
        Notification notification = Enum.valueOf(Notification.class, notificationName);

        TextView messageTextView = (TextView) findViewById(R.id.main_menu_popup_message);
        messageTextView.setText(getString(notification.getMessage()));

        Button okButton = (Button) this.findViewById(R.id.main_menu_popup_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This is the only path that reports RESULT_OK. Leaving with Back gives the
                // default RESULT_CANCELED.
                NotificationActivity.this.setResult(Activity.RESULT_OK, new Intent());
                NotificationActivity.this.finish();
            }
        });

    }
}
