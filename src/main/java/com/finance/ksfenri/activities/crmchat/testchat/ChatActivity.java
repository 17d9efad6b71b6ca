/*
 * Runs the customer side of a one-to-one chat with an agent. Typed text goes out through
 * LoginActivity.mDelegate and is also posted to a chat server by saveMessage, while a broadcast
 * receiver registered in onCreate turns incoming-message, presence and compose-status broadcasts
 * into list items, status icons and a typing label. A picked gallery image is copied to app
 * storage as a JPEG, size-checked and uploaded as multipart data, then announced to the agent as a
 * "Sending|savedName|originalName" message. The stop flag links all these message paths to a
 * five-minute inactivity check in doTimerTask. checkNetwork is the exit path used by the end-chat
 * dialog, the second back press and the inactivity check.
 */
package com.finance.ksfenri.activities.crmchat.testchat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.finance.ksfenri.Constants;
import com.finance.ksfenri.R;
import com.finance.ksfenri.activities.crmchat.crmadapter.ChatMessageAdapter;
import com.finance.ksfenri.activities.crmchat.interfaces.SharedPreferenceMethods;
import com.finance.ksfenri.activities.crmchat.model.ChatMessage;
import com.finance.ksfenri.utils.FileSave;
import com.finance.ksfenri.utils.Utilities;
import com.finance.ksfenri.utils.VolleyMultipartRequest;
import com.finance.ksfenri.utils.VolleySingleton;
import com.google.android.material.snackbar.Snackbar;
import com.minofen.myxmpplibrary.delegate.ConnectionDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Main chat window
public class ChatActivity extends AppCompatActivity {
    EditText et_message;
    ImageView iv_send;
    private ChatMessageAdapter mAdapter;
    RecyclerView recyclerView;
    /**
     * Set in onCreate to a User built with id "0", the name "You" and the bundled profile_min
     * bitmap.
     */
    User me;
    /**
     * True for two seconds after the first back press; a second press inside that window leaves
     * the chat through checkNetwork.
     */
    boolean doubleBackToExitPressedOnce=false;
    /**
     * CRM request queue taken from VolleySingleton in onCreate; saveMessage and updateChatCount
     * add their requests to it, so both need onCreate to have run first.
     */
    RequestQueue queue;
    StringRequest jsonSendMessage;
    StringRequest jsonUpdateChatCount;
    /**
     * Set true in onCreate and whenever a broadcast arrives with no active network, and cleared by
     * the next broadcast that arrives while connected.
     */
    private boolean firstConnect = true;
    /**
     * Last parsed JSON reply from saveMessage or updateChatCount; each of their success callbacks
     * overwrites it.
     */
    JSONObject response;
    /**
     * Main-thread handler that runs the inactivity check; onDestroy clears its pending callbacks
     * so no check fires after the activity is gone.
     */
    Handler handler=new Handler();
    /**
     * Inactivity flag. Every sent, received or uploaded-file message sets it false, and each
     * five-minute check in doTimerTask sets it back to true; if it is still true at the next
     * check, no message moved in that window and the session is ended.
     */
    boolean stop=true;
    /**
     * Set by the inactivity check just before it calls checkNetwork, so that exit finishes without
     * opening FeedbackActivity.
     */
    boolean isSessionOut=false;
    /**
     * Cleared when checkNetwork opens FeedbackActivity; while it is false the inactivity check
     * neither ends the session nor schedules another check.
     */
    boolean isCurrentPage=true;
    /**
     * Root layout used as the anchor for the no-network Snackbars.
     */
    RelativeLayout cl_main;
    /**
     * Address read from the "receiver" key of the default shared preferences. Every typing-status
     * and message call to LoginActivity.mDelegate is sent to it, and it stays null if that key was
     * never stored.
     */
    String receiverId;
    /**
     * Timer for the delayed typing-off signal. The next keystroke cancels it and afterTextChanged
     * replaces it, so only the signal scheduled after the latest edit fires.
     */
    private Timer timer = new Timer();
    /**
     * Quiet period after the last edit before typing is reported as stopped.
     */
    private final long DELAY = 1000; // in ms
    @SuppressLint("StaticFieldLeak")
    public static TextView tv_status;
    /**
     * Value of the "ACTIVITY" extra, passed on unchanged to FeedbackActivity when the chat is
     * left.
     */
    String activitytext;
    TextView tv_title;
    /**
     * Parsed upload reply, shared by the Volley upload callback and the uploadFile task.
     */
    JSONObject jsonObject;
    String responseString;
    /**
     * Last "status" string read from an upload reply or a chat-count reply.
     */
    String status;
    String time;
    TextView tv_end_chat;
    /**
     * Yellow when the agent's presence entry is missing or "unavailable", green for any other
     * value.
     */
    ImageView iv_status_icon;
    /**
     * Request code that ties the chooser opened by loadImagefromGallery to its result in
     * onActivityResult.
     */
    private static final int RESULT_LOAD_IMG=200;
    /**
     * Path of the file to upload. Set in onActivityResult, cleared when the image is over the size
     * limit, and read when the upload body is built.
     */
    private String imagefilePath="";
    /**
     * MIME type the content resolver reports for the picked item; it becomes the content type of
     * the uploaded part.
     */
    private String fileTypeString;
    /**
     * Name sent with the uploaded part, taken from imageFile in onActivityResult.
     */
    private String fileNameString;
    /**
     * Sent with every saveMessage request. It starts as "1" and becomes "0" after the first reply
     * that parses as JSON.
     */
    String isFirstMessage="1";
    /**
     * Adapter size captured when a delivered status arrives, so markDelivered is skipped on an
     * empty list.
     */
    int itemCount;
    /**
     * Registered at the end of onCreate. checkNetwork unregisters it and sets it to null so that
     * onDestroy does not unregister it a second time.
     */
    private BroadcastReceiver mBroadcastReceiver;
    String languageType;
    String productAddUrl;
    /**
     * Agent presence as last seen; the typing label is shown only while this is true.
     */
    boolean isAvailable = false;

    /**
     * Binds the views, reads the receiver and the agent's presence, installs the send, image,
     * typing and broadcast handlers, then starts the inactivity check. The receiver is registered
     * last, so broadcasts are handled only after every view they touch is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orichatnew);
        firstConnect = true;
        // Taken before any request can be queued; saveMessage and updateChatCount both rely on
        // this field.
        queue= VolleySingleton.getInstance(this).getCRMRequestQueue();
        cl_main = findViewById(R.id.cl_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The custom tv_title view shows the agent name in place of the default action-bar title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        tv_title = toolbar.findViewById(R.id.tv_title);
        tv_status = toolbar.findViewById(R.id.tv_status);
        tv_end_chat = toolbar.findViewById(R.id.tv_end_chat);
        iv_status_icon = toolbar.findViewById(R.id.iv_status_icon);
        iv_image = findViewById(R.id.iv_image);
        iv_send = findViewById(R.id.iv_send);
        et_message=findViewById(R.id.et_message);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list starts empty; messages are added one at a time as they are sent, received or
        // uploaded.
        mAdapter = new ChatMessageAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
        recyclerView.setAdapter(mAdapter);
        activitytext = getIntent().getStringExtra("ACTIVITY");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this);
        // Null when the key is absent; later mDelegate calls then receive a null address.
        receiverId = sharedPref.getString("receiver", null);
        tv_title.setText(LoginActivity.receiverNameString);
        // Presence comes from ConnectionDelegate.userStatus, keyed by
        // LoginActivity.receiverNameJId. "unavailable" in any letter case gives yellow and not
        // available, any other value gives green and available, and no entry gives yellow while
        // isAvailable keeps its default of false.
        if (ConnectionDelegate.userStatus.get(LoginActivity.receiverNameJId) != null) {
            if (ConnectionDelegate.userStatus.get(LoginActivity.receiverNameJId).equalsIgnoreCase("unavailable")) {
                iv_status_icon.setImageResource(R.drawable.ic_message_status_yellow);
                isAvailable = false;
            } else {
                iv_status_icon.setImageResource(R.drawable.ic_message_status_green);
                isAvailable = true;
            }
            tv_title.setText(LoginActivity.receiverNameString);
        } else {
            tv_title.setText(LoginActivity.receiverNameString);
            iv_status_icon.setImageResource(R.drawable.ic_message_status_yellow);
        }
        tv_end_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitChatDialog();
            }
        });
        Bitmap avatar = BitmapFactory.decodeResource(getResources(), R.drawable.profile_min);
        me = new User("0", "You", avatar);
        iv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageText = et_message.getText().toString();
                // Empty input is ignored, so no blank bubble or request is produced; text that is
                // only spaces is still sent.
                if (TextUtils.isEmpty(messageText)) {
                    return;
                }
                sendMessage(messageText);
                // Clearing the field also triggers the text watcher, which sends typing-on and
                // then typing-off one second later.
                et_message.setText("");
            }
        });
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens directly only when both storage and camera are already
                // granted; otherwise checkPermissions decides how to ask.
                if ((ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    loadImagefromGallery();
                } else {
                    checkPermissions();
                }
            }
        });
        et_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Constants.SHOWLOG) {
                    Log.d("EXC", "Typing......");
                }
                LoginActivity.mDelegate.sendTypingStatus(receiverId, true);
                if (timer != null) timer.cancel();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A cancelled Timer cannot be scheduled again, so a new one is created for each
                // edit.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer's own thread, not on the main thread.
                        LoginActivity.mDelegate.sendTypingStatus(receiverId, false);
                    }
                }, DELAY);
            }
        });
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are processed only when there is an active network; without one they
                // are dropped and firstConnect is set.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) { // connected to the internet
                    switch (intent.getAction()) {
                        case "myxmpplibrary.newmessage":
                            String msgFromJID = LoginActivity.receiverNameString;
                            String newMessage = intent.getStringExtra("b_body");
                            String displayMessage = newMessage;
                            boolean isFile = false;
                            String fileName = "";
                            String originalName = "";
                            // Incoming file notices are text containing "Sending|". The last two
                            // pipe-separated fields are the saved name and the original name:
                            // "Sending|s1.jpg|photo.jpg" splits into three parts, giving fileName
                            // "s1.jpg" and originalName "photo.jpg".
                            if(newMessage.contains("Sending|")){
                              String[] stringArrayDatas = newMessage.split("\\|");
                              fileName = stringArrayDatas[stringArrayDatas.length-2];
                              originalName = stringArrayDatas[stringArrayDatas.length-1];
                              displayMessage = "Agent has sent the file - ";
                              isFile = true;
                            }
                            // The list shows the display text, while saveMessage below stores the
                            // raw body, file marker included.
                            mimicOtherMessage(displayMessage, isFile, fileName, originalName);
                            // Incoming traffic counts as activity for the inactivity check.
                            stop = false;
                            if (NetworkUtil.isNetworkAvailable(ChatActivity.this)) {
                                // isMessageFromMe is false here, so saveMessage swaps the client
                                // and agent ids in the request.
                                saveMessage(newMessage, false);
                            }
                            break;
                        case "myxmpplibrary.presence":
                            // Same presence mapping as in onCreate, except that a missing entry
                            // here also resets isAvailable to false.
                            if (ConnectionDelegate.userStatus.get(LoginActivity.receiverNameJId) != null) {
                                if (ConnectionDelegate.userStatus.get(LoginActivity.receiverNameJId).equalsIgnoreCase("unavailable")) {
                                    iv_status_icon.setImageResource(R.drawable.ic_message_status_yellow);
                                    isAvailable = false;
                                } else {
                                    iv_status_icon.setImageResource(R.drawable.ic_message_status_green);
                                    isAvailable = true;
                                }
                                tv_title.setText(LoginActivity.receiverNameString);
                            } else {
                                tv_title.setText(LoginActivity.receiverNameString);

                                iv_status_icon.setImageResource(R.drawable.ic_message_status_yellow);
                                isAvailable = false;
                            }
                            break;
                        case "myxmpplibrary.delivered.status":
                            String deliveredStatus = intent.getStringExtra("b_delivered_status");
                            break;
                        case "myxmpplibrary.status":
                            String composeStatus = intent.getStringExtra("b_compose_status");
                            if (Constants.SHOWLOG) {
                                Log.d("Composestatus", composeStatus);
                            }
                            // "1" means the agent is composing, and the label is shown only if the
                            // agent is available. Any other value hides the label, and "2" also
                            // marks messages delivered when the list holds at least one item.
                            if (composeStatus.equalsIgnoreCase("1")) {
                                if (isAvailable) {
                                    tv_status.setVisibility(View.VISIBLE);
                                } else {
                                    tv_status.setVisibility(View.GONE);
                                }
                            } else {
                                tv_status.setVisibility(View.GONE);
                                if (composeStatus.equalsIgnoreCase("2")) {
                                    itemCount = mAdapter.getItemCount();
                                    if (itemCount >= 1) {
                                        mAdapter.markDelivered();
                                    }
                                }
                            }
                            break;
                    }
                    if (firstConnect) {
                        firstConnect = false;
                    }
                } else {
                    firstConnect = true;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("myxmpplibrary.newmessage");
        intentFilter.addAction("myxmpplibrary.presence");
        intentFilter.addAction("myxmpplibrary.status");
        // The receiver is registered on this activity's context, so it must be unregistered before
        // the activity ends; checkNetwork and onDestroy share that job.
        registerReceiver(mBroadcastReceiver, intentFilter);
        // Opens the first five-minute inactivity window.
        doTimerTask();
    }
    
    /**
     * Asks, through a chooser, for any app that handles ACTION_GET_CONTENT for an openable image;
     * the pick comes back to onActivityResult under RESULT_LOAD_IMG. If no app can handle it, a
     * toast is shown instead.
     */
    public void loadImagefromGallery(){
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Start the Intent
        try {
          startActivityForResult(Intent.createChooser(galleryIntent, "Select a File to Upload"),
              RESULT_LOAD_IMG);
        } catch (ActivityNotFoundException ex) {
          Toast.makeText(this, "Please install a File Manager.",
              Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the outgoing bubble first, so it appears whatever the send result is. It then sends
     * typing-off and the text through LoginActivity.mDelegate, marks activity, and, when a network
     * is available, stores the text on the server as a message from the user.
     */
    private void sendMessage(String msg) {
        // Bubble time in 12-hour form with AM/PM, such as 03:07 PM, using the device locale.
        String timestamp = new SimpleDateFormat("hh:mm aa",Locale.getDefault()).format(new Date());
        boolean isFile = false;
        ChatMessage chatMessage = new ChatMessage(msg, true, isFile, "", "", timestamp);
        mAdapter.add(chatMessage);
        LoginActivity.mDelegate.sendTypingStatus(receiverId, false);
        // The boolean result is only logged when Constants.SHOWLOG is set; the bubble stays in
        // either case.
        boolean sendStatus = LoginActivity.mDelegate.sendMessage(receiverId, msg);
        if (Constants.SHOWLOG) {
            Log.d("Sent Status", sendStatus + "");
        }
        stop = false;

        if (NetworkUtil.isNetworkAvailable(ChatActivity.this)) {
            saveMessage(msg, true);
        }
    }

    /**
     * Adds an incoming bubble and scrolls to it. For file messages the saved and original names
     * are carried into the ChatMessage.
     */
    private void mimicOtherMessage(String msg, boolean isFile, String fileName, String originalFileName) {
        String timestamp = new SimpleDateFormat("hh:mm aa",Locale.getDefault()).format(new Date());
        ChatMessage chatMessage = new ChatMessage(msg, false, isFile, fileName, originalFileName, timestamp);
        mAdapter.add(chatMessage);
        recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }
        
    /**
     * Collects missing permissions; write storage is the only one checked here. If it is missing
     * and the system indicates no rationale, an OK/Cancel dialog is shown and the request is made
     * on OK. If it is missing and a rationale is indicated, the request is made at once. With
     * nothing missing, the gallery opens directly.
     */
    private void checkPermissions() {
        List<String> permissionNames = new ArrayList<>();
        List<String> permissionList = new ArrayList<>();
        if (!addPermission(permissionList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionNames.add("External storage");
        }
        if (!permissionList.isEmpty()) {
            if (permissionNames.size() > 0) {
                // Names are joined with commas; with the one name this method can add, the text is
                // "You need to grant access to External storage".
                StringBuilder message = new StringBuilder("You need to grant access to " + permissionNames.get(0));
                for (int i = 1; i < permissionNames.size(); i++)
                    message.append(", ").append(permissionNames.get(i));
                // Need Rationale
                showMessageOKCancel(message.toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ChatActivity.this, permissionList.toArray(new String[permissionList.size()]),
                                        MY_REQUEST_PERMISSIONS);
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]),
                    MY_REQUEST_PERMISSIONS);
            return;
        }
        loadImagefromGallery();
    }

    /**
     * Request code sent with each permission request from checkPermissions.
     */
    final int MY_REQUEST_PERMISSIONS = 1;

    /**
     * Acts only on a successful image pick that carries data. The image is decoded, written as a
     * JPEG at quality 50 into the crmchat folder under FileSave.attachment, passed through
     * Utilities.resizeAndCompressImageBeforeSend, and uploaded if the resulting file is at most
     * 2,000,000 bytes. Any type that is not an image gets a toast instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && data!=null) {
            // When an Image is picked
            Uri uri = data.getData();
            String mimeType=getContentResolver().getType(uri);
            Log.e("FILETYPE",""+mimeType);
            fileTypeString = mimeType;
            // Matches any MIME type that contains "image", such as image/png.
            if(mimeType.contains("image")) {
                try {
                    Uri originalImageUri;
                    // When the result carries clip data, its first item is used; otherwise the
                    // single data Uri is used.
                    if (data.getClipData() != null) {
                        originalImageUri = data.getClipData().getItemAt(0).getUri();
                        imagefilePath = data.getClipData().getItemAt(0).getUri().getPath();
                    } else {
                        originalImageUri = data.getData();
                        imagefilePath = data.getData().getPath();
                    }
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), originalImageUri);
                    File internalStorage = FileSave.attachment(getApplicationContext());
                    // mkdir creates only the last folder in the path, so the parent of the
                    // attachment folder must already exist.
                    if (!internalStorage.exists()) {
                        internalStorage.mkdir();
                    }
                    SimpleDateFormat dateFormatted = new SimpleDateFormat("yyyyMMdd");
                    // The file name is the yyyyMMdd date digits, then the current millisecond
                    // count, then "_.jpg", all run together.
                    String targetFileName = dateFormatted.format(new Date()) + System.currentTimeMillis() + "_" + ".jpg";
                    File imageDir = new File(internalStorage, "crmchat");
                    if (!imageDir.exists()) {
                        imageDir.mkdir();
                    }
                    File targetImageFile = new File(imageDir, targetFileName);
                    // try-with-resources closes the stream even if compress throws.
                    try (FileOutputStream out = new FileOutputStream(targetImageFile)) {
                        // Quality 50 of 100 keeps the file small before the size check.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    }
                    File newFile = Utilities.resizeAndCompressImageBeforeSend(ChatActivity.this,Uri.fromFile(targetImageFile),targetImageFile.getName());
                    // If the resizer returns null, imagefilePath keeps the path of the picked Uri.
                    if(newFile!=null){
                        imagefilePath = Uri.fromFile(newFile).getPath();
                    }
                    try {
                        imageFile = new File(imagefilePath);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("PATHERROR",""+ex.toString());
                    }
                    // 2,000,000 bytes is the limit. A file at or below it starts the upload; a
                    // larger file clears the path and shows the 2MB message.
                    if (imageFile.length() > 2000000) {
                        imagefilePath = "";
                        Toast.makeText(getApplicationContext(), "File size cannot be more than 2MB." , Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("IMAGEFILEPATH",""+imagefilePath);
                        checkUploadFile();
                    }
                    fileNameString = imageFile.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Sorry cannot process now", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(),"Kindly upload an image file",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Without a network it shows a Snackbar whose Retry action runs this check again; with a
     * network it starts the upload. The path stays in imagefilePath between tries.
     */
    private void checkUploadFile() {
        if(!NetworkUtil.isNetworkAvailable(this)){
            Snackbar.make(cl_main,getResources().getString(R.string.alert_message_title), Snackbar.LENGTH_LONG)
                    .setAction("Retry", view -> checkUploadFile()).show();
        }else{
            uploadChatFileApiCall();
        }
    }

    /**
     * Posts the image as the multipart part "file" while a progress dialog the user cannot cancel
     * is shown. On status "1" the server's savedFileName and originalFileName become a sent-file
     * bubble, are announced to the agent as "Sending|saved|original", and are stored with
     * saveMessage. On status "2" the server's error message is shown in a toast. Network errors
     * and replies that cannot be parsed give a generic toast.
     */
    private void uploadChatFileApiCall(){
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        String url = "https://crm.chatservice.example/chatfileupload";
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The dialog is dismissed first on both the success and the error path, so
                        // a parsing failure does not leave it on screen.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            responseString = new String(response.data);
                            jsonObject = new JSONObject(responseString);
                            String fileName = "";
                            String originalFileName = "";
                            String message = "";
                            String errorMessage = "";
                            if (jsonObject != null) {
                                if (jsonObject.has("status")) {
                                    status = jsonObject.getString("status");
                                    if (status.equalsIgnoreCase("1")) {
                                        // The "success" and "error" fields hold JSON text, so each
                                        // one is parsed a second time.
                                        String successMessage = jsonObject.getString("success");
                                        JSONObject obj = new JSONObject(successMessage);
                                        originalFileName = obj.getString("originalFileName");
                                        fileName = obj.getString("savedFileName");
                                        setInChatView(originalFileName, fileName);
                                        LoginActivity.mDelegate.sendTypingStatus(receiverId, false);
                                        // Same shape that the broadcast receiver in onCreate
                                        // parses for incoming files: the last two fields must stay
                                        // the saved name, then the original name.
                                        message = "Sending|" + fileName + "|" + originalFileName;
                                        boolean sendStatus = LoginActivity.mDelegate.sendMessage(receiverId, message);
                                        if (Constants.SHOWLOG) {
                                            Log.d("Sent Status", sendStatus + "");
                                        }
                                        // A sent file counts as activity for the inactivity check.
                                        stop = false;

                                        if (NetworkUtil.isNetworkAvailable(ChatActivity.this)) {
                                            saveMessage(message, true);
                                        }
                                    } else if (status.equalsIgnoreCase("2")) {
                                        String errorJsonMsg = jsonObject.getString("error");
                                        JSONObject obj = new JSONObject(errorJsonMsg);
                                        String errorFileName = obj.getString("fileName");
                                        errorMessage = obj.getString("message");
                                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Sorry cannot process now", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), "Sorry cannot process now", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                Map<String, DataPart> params = new HashMap<>();
                InputStream iStream = null;
                byte[] inputData = null;
                Uri fileUri = Uri.fromFile(new File(imagefilePath));
                try {
                    iStream = getContentResolver().openInputStream(fileUri);
                    try {
                        inputData = Utilities.getBytes(iStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (inputData == null) {
                    throw new AuthFailureError("Cannot read " + imagefilePath);
                }
                // A single part called "file", with fileNameString as its file name and
                // fileTypeString as its content type.
                params.put("file", new DataPart(fileNameString, inputData,fileTypeString));
                return params;
            }
        };

        // 50-second timeout with 0 retries, so a slow upload fails once instead of being sent
        // again.
        int socketTimeout = 50000;//50 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        volleyMultipartRequest.setRetryPolicy(policy);
        // Goes to the same CRM queue as the text requests, reached through the singleton.
        VolleySingleton.getInstance(getBaseContext()).addToCRMRequestQueue(volleyMultipartRequest);
    }

    /**
     * Adds the user's own file bubble with fixed text; the saved and original names travel inside
     * the ChatMessage.
     */
    private void setInChatView(String originalFileName, String fileName) {
        String displayText = "User has sent the file - ";
        String timestamp = new SimpleDateFormat("hh:mm aa",Locale.getDefault()).format(new Date());
        mAdapter.add(new ChatMessage(displayText, true, true, fileName, originalFileName, timestamp));
    }

    /**
     * Cancel only closes the dialog; only OK runs the listener passed in.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.string_ok), okListener)
                .setNegativeButton(getResources().getString(R.string.logout_pop_up_cancel), null)
                .create()
                .show();
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is
     * missing and no rationale is indicated, which is the case where checkPermissions shows its
     * own dialog; a granted permission, or one with a rationale, returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * Schedules one check 300000 ms, five minutes, ahead on the main handler. If a message moved
     * since the last check, stop is reset and the next check is scheduled. If not, and this screen
     * is still current, the session is marked out, checkNetwork leaves the chat and a
     * session-expired toast appears. A message at minute 2 keeps the chat open past minute 5, but
     * with no further messages it ends at minute 10.
     */
    private void doTimerTask(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(stop){
                    if(isCurrentPage) {
                        isSessionOut=true;
                        // isSessionOut is already true, so checkNetwork skips the feedback screen.
                        // Without a network it only shows a Snackbar, and no further check is
                        // scheduled.
                        checkNetwork();
                        Toast.makeText(getApplicationContext(), "Your Session has expired. Please login Again.", Toast.LENGTH_LONG).show();
                    }
                }else{
                    stop=true;
                    doTimerTask();
                }
            }
        },300000);
    }

    /**
     * Posts one message to the chat server with the thread id, the text and the isFirstMessage
     * flag. The ids depend on direction: for the user's own messages client_id is the stored
     * USER_REG_ID and agent_id the stored AGENT_ID; for the agent's messages the two are swapped.
     * Errors are only printed.
     */
    public void saveMessage(final String message, final boolean isMessageFromMe) {
        String url="https://crm.chatservice.example/send_message";
        jsonSendMessage = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // Parsing json object response
                            response = new JSONObject(result);
                            // Changes only after a reply that parses as JSON; a failed or
                            // unparseable reply leaves the flag at "1".
                            if(isFirstMessage.equalsIgnoreCase("1")){
                                isFirstMessage="0";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
              Map<String, String> params = new HashMap<String, String>();
              params.put("thread_id", SharedPreferenceMethods.getDefaults("THREAD_ID", ChatActivity.this));
              params.put("message", message);
              params.put("isFirstMessage", isFirstMessage);
              if (isMessageFromMe) {
                params.put("client_id", SharedPreferenceMethods.getDefaults("USER_REG_ID", ChatActivity.this));
                params.put("agent_id", SharedPreferenceMethods.getDefaults("AGENT_ID", ChatActivity.this));
              } else {
                params.put("agent_id", SharedPreferenceMethods.getDefaults("USER_REG_ID", ChatActivity.this));
                params.put("client_id", SharedPreferenceMethods.getDefaults("AGENT_ID", ChatActivity.this));
              }
              return params;
            }
        };
        // 360-second timeout, with Volley's default retry count and backoff multiplier.
        int socketTimeout=360000;
        RetryPolicy policy=new DefaultRetryPolicy(socketTimeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonSendMessage.setRetryPolicy(policy);
        queue.add(jsonSendMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The first back press opens a two-second window and shows a toast; a second press inside it
     * runs checkNetwork and then the normal back handling. Presses at 0 s and 1.5 s leave the
     * chat; presses at 0 s and 2.5 s only open a new window.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            checkNetwork();
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Click again to exit chat", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * The shared exit path. Without a network it shows a Snackbar with Retry and the chat stays
     * open. With a network it posts the chat count, disconnects LoginActivity.mDelegate,
     * unregisters the receiver, opens FeedbackActivity with the same ACTIVITY extra unless the
     * session timed out, and finishes.
     */
    private void checkNetwork() {
        if(!NetworkUtil.isNetworkAvailable(this)){
            Snackbar.make(cl_main,getResources().getString(R.string.alert_message_title), Snackbar.LENGTH_LONG)
                    .setAction("Retry", view -> checkNetwork()).show();
        }else{
            // Queued before finish(), on the queue taken from VolleySingleton.
            updateChatCount();
            LoginActivity.mDelegate.disConnect();
            try
            {
                unregisterReceiver(mBroadcastReceiver);
                // Setting it to null lets onDestroy skip its own unregister; unregistering a
                // receiver that is no longer registered throws IllegalArgumentException.
                mBroadcastReceiver = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if (!isSessionOut) {
                // Stops any later inactivity check from acting on this screen.
                isCurrentPage=false;
                startActivity(new Intent(getApplicationContext(),FeedbackActivity.class).putExtra("ACTIVITY",activitytext));
            }
            finish();
        }
    }

    /**
     * Posts the stored AGENT_ID as agent_chat_name. The reply's status is kept in the status
     * field, and failures are only printed.
     */
    public void updateChatCount() {
        String url="https://crm.chatservice.example/update_chat_count";
        jsonUpdateChatCount = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            // Parsing json object response
                            response = new JSONObject(result);
                            if (response.has("status")) {
                                try {
                                    status = response.getString("status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("agent_chat_name", SharedPreferenceMethods.getDefaults("AGENT_ID", ChatActivity.this));
                return params;
            }
        };
        int socketTimeout=360000;
        RetryPolicy policy=new DefaultRetryPolicy(socketTimeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonUpdateChatCount.setRetryPolicy(policy);
        queue.add(jsonUpdateChatCount);
    }

    /**
     * Removes pending inactivity checks and unregisters the receiver if checkNetwork has not
     * already done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * YES leaves through checkNetwork; NO only closes the dialog.
     */
    public void exitChatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you want to exit chat ?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkNetwork();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Attachment button; tapping it opens the gallery or asks for permissions.
     */
    ImageView iv_image;
    /**
     * File chosen for upload. It is set in onActivityResult for the size check and in uploadFile
     * before sending.
     */
    File imageFile;
    /**
     * A second upload path, using the Apache HTTP client on a background thread. It posts
     * imagefilePath as the part "file", or an empty string part when the path is empty, and keeps
     * the parsed reply in jsonObject. onPostExecute then handles status "1" and "2" the same way
     * as the Volley upload.
     */
    public class uploadFile extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                        getResources().getString(R.string.head));
                HttpPost httpPost = new HttpPost("https://crm.chatservice.example/chatfileupload");

                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                if(imagefilePath.equals("")) {
                    multipartEntity.addPart("file", new StringBody(""));
                } else {
                    imageFile = new File(imagefilePath);
                    multipartEntity.addPart("file", new FileBody(imageFile));
                }
                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The reply is read as UTF-8 and trimmed of surrounding whitespace before JSON
                // parsing.
                responseString = EntityUtils.toString(httpEntity, HTTP.UTF_8).trim();
                jsonObject = new JSONObject(responseString);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns null; the result reaches onPostExecute through jsonObject instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                String fileName = "";
                String message = "";
                String originalFileName = "";
                String errorMessage = "";
                if (jsonObject != null) {
                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                        if (status.equalsIgnoreCase("1")) {
                            String successMessage = jsonObject.getString("success");
                            JSONObject obj = new JSONObject(successMessage);
                            originalFileName = obj.getString("originalFileName");
                            fileName = obj.getString("savedFileName");
                            setInChatView(originalFileName, fileName);
                            LoginActivity.mDelegate.sendTypingStatus(receiverId, false);
                            // Same "Sending|saved|original" shape that the broadcast receiver in
                            // onCreate splits on "|".
                            message = "Sending|" + fileName + "|" + originalFileName;
                            boolean sendStatus = LoginActivity.mDelegate.sendMessage(receiverId, message);
                            if (Constants.SHOWLOG) {
                                Log.d("Sent Status", sendStatus + "");
                            }
                            // A sent file counts as activity for the inactivity check.
                            stop = false;
                            if (NetworkUtil.isNetworkAvailable(ChatActivity.this)) {
                                saveMessage(message, true);
                            }
                        } else if (status.equalsIgnoreCase("2")) {
                            String errorJsonMsg = jsonObject.getString("error");
                            JSONObject obj = new JSONObject(errorJsonMsg);
                            String errorFileName = obj.getString("fileName");
                            errorMessage = obj.getString("message");
                            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
