/*
 * Runs one screen that is either a live class or a recording playback, and the launch URI decides
 * which: live mode 0 connects a command socket on a background thread and retries a limited number
 * of times, while playback mode 1 streams a recording into a temp file. Network threads call the
 * public Safe_ and update methods. Those methods post work to the UI thread and change state
 * shared through app.dm and app.ClientRecord. User actions go out through app.commandSender, and
 * incoming events redraw the user list, chat, whiteboard, browser, camera and poll panels. The
 * local camera needs its encoder connector created before the device opens.
 */
package com.syviria.app;

import CommonTypes.ColorPickerEventListener;
import CommonTypes.ColorPickerView;
import CommonTypes.Commands;
import CommonTypes.CommonUtils;
import CommonTypes.DrawingToolboxEventListener;
import CommonTypes.SyviriaDialogs;
import CommonTypes.ImageOperations;
import CommonTypes.LEDataInputStream;
import CommonTypes.PollResponse;
import CommonTypes.TClientStatusPack;
import CommonTypes.TFileInfo;
import CommonTypes.TFileInfo1;
import CommonTypes.TLoginRecord;
import CommonTypes.TPingPacket;
import CommonTypes.TTextMessage;
import CommonTypes.TUserItem;
import CommonTypes.TeacherPollDialog;
import CommonTypes.UserPollDialog;
import CommonTypes.constants;

import SocketCommunication.CommandHandler;
import SocketCommunication.CommandSender;
import SocketCommunication.FileUploader;
import SocketCommunication.SocketConnector;

import adapters.SyviriaSlider;
import adapters.LibraryListAdapter;
import adapters.OnThumbEventListener;
import adapters.PollResponseAdapter;
import adapters.SessionNotesAdapter;
import adapters.TextChatArrayAdapter;
import adapters.UserListAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import appshare.AppShareView;
import appshare.TAppShareStruct;

import audio.AudioConnector;
import audio.AudioFormatTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import playback.CombinedPlayer;
import playback.Reader;

import video.AutoFitTextureView;
import video.ElectaCamera;
import video.VideoConnector;

import whiteboard.AptConst;
import whiteboard.PaintBoxEvent;
import whiteboard.PaintBoxEventListener;
import whiteboard.TActivePaintBox;
import whiteboard.WBToolBox;
import whiteboard.WhiteboardTitle;

/**
 * Implements PaintBoxEventListener so the active whiteboard reports local drawing edits here, and
 * they are forwarded to the server. The OnClickListener and OnTouchListener methods do nothing.
 * OnThumbEventListener lets the playback slider seek.
 */
public class MainActivity extends Activity implements OnClickListener, OnTouchListener, OnThumbEventListener, PaintBoxEventListener {
	
	/**
	 * Surface built over the playback texture in getVideoFromUser and handed to the incoming
	 * VideoConnector as its render target.
	 */
	Surface mPlaybackSurface;
	/**
	 * Surface over the local preview texture, created in stateCallback.onOpened and used as a
	 * capture target next to the encoder surface.
	 */
	Surface mCamPreviewSurface;
	/**
	 * Display rotation last applied to the preview transform. The orientation listener recomputes
	 * the matrix only when the current rotation differs from this value.
	 */
	int lastDeviceRotation = 0;
	/**
	 * Shown in the reconnect panel and compared against 20 in Safe_SetServerStatus.
	 * ConnectToServer resets it to 0 after a successful login.
	 */
	int numberOfReconnectAttempts = 1;
	/**
	 * Capture size shared by the preview buffer, the encoder connector and the incoming-stream
	 * buffer, so changing it affects all three.
	 */
	int mCamWidth = 320;
	int mCamHeight = 240;
	int mCamFrameRate = 15;
	int mCamKeyRate = 1;
	
	/**
	 * Id of the camera last opened by openCamera. swapCameras looks it up in availableCams to
	 * choose the next camera.
	 */
	private String cameraId = "";
	
	public SyviriaApplication app;
	public AppShareView assView; //app share view
	public WebView wbView; //web browser view
	private FrameLayout flAppShareView; //app share container
	private FrameLayout flBrowser; //browser container
	/**
	 * Read and written only through the synchronized isRecording/setRecording pair. It changes
	 * when Safe_NotifyRecorder reports the server's answer, not when the record button is pressed.
	 */
	private boolean recording = false;

	/**
	 * Cleared on exit, kick, dual login, token error and break-out joins, so a later connection
	 * loss does not schedule another reconnect.
	 */
	private boolean allowReconnection = true;
	private int defToastDur=Toast.LENGTH_SHORT;
	ToggleButton btnSpeak,btnMyCam,btnPlayPause;
	private ImageView imgBtnClap;
	private ImageView imgBtnHand;
	private ImageView imgBtnSmile;
	private ImageView imgBtnYes;
	private ImageView imgBtnNo;
	private ImageView imgBtnClear;
	public ImageButton btnBrowser;
	private ImageButton btnUserList;
	public ImageButton btnWB;
	private ImageButton btnTextSend;
	private ImageButton btnReconnect;
	private ImageButton btnAppShare;
	private ImageButton btnWBSettings;
	private ImageButton btnOff;
	ImageButton btnRec;
	private ImageButton btnPolling;
	private ImageButton btnChatSetChat;
	private ImageButton btnChatSetNotes;
	private ImageButton btnChatSettings;
	private ImageButton btnWbToggleScale,btnWbRotate,btnWbToggleMarkup,btnWbRemoveBoard,btnWbAddBoard;
	public ImageButton btnWbDrawingTools;
	
	private ListView lvTextChat,embeddedTextChat; 
	private EditText eMsg;
	
	private int FTypeStatus;
	private SessionNotesAdapter sessionNotesAdapter;
	private TextChatArrayAdapter textChatAdapter;
	private UserListAdapter userListAdapter;
	private ListView lvUsers; 
	private LinearLayout mainLayout,pnlMotionBar;
	private FrameLayout flUserList;
	private FrameLayout mainHolder;
	private RelativeLayout pnlReconnect;
	public TextView lbWBTitle;
	private TextView lblNewMsgCount,lblHandsCount,lblNewNotesCount,lblPositiveCount,lblNegativeCount;
	private TextView lblConnectionAttempt;
	public UserPollDialog pollDialog;
	
	private static final int ORIENTATION_PORTRAIT = 1;
	private static final int ORIENTATION_LANDSCAPE = 3;
	private static final int ORIENTATION_LANDSCAPE_REVERSE = 2;
	private static final int ORIENTATION_PORTRAIT_REVERSE = 4;
	
    AutoFitTextureView mPlaybackSurfaceView;

	AutoFitTextureView camPreview;
	
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray(4);
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
	
	/**
	 * Set in onOpened. swapCameras refuses to run while it is null, and closeCamera uses it to
	 * decide whether anything needs tearing down.
	 */
	protected CameraDevice cameraDevice;
	protected CameraCaptureSession cameraCaptureSessions;
	CameraCharacteristics cameraCharacteristics;
	protected CaptureRequest.Builder captureRequestBuilder;
	protected CaptureRequest captureRequest;
	/**
	 * Camera callbacks run on this thread's looper. startBackgroundThread creates it at most once,
	 * and stopBackgroundThread clears it only after a successful join.
	 */
	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;
	/**
	 * Board view currently attached to flWBHolder. Safe_DisplayWhiteBoard replaces it as a whole,
	 * and it is null until the first board arrives.
	 */
	public TActivePaintBox currentCanvas;
	
	private SyviriaSlider slider;
	/**
	 * Playback-only threads: eplayer gets the recording URL and the temp file, and cplayer gets
	 * the same temp file. Both stay null in live mode.
	 */
	private Reader eplayer;
	private CombinedPlayer cplayer;
	/**
	 * Playback progress inputs, written from other threads through the synchronized setters below
	 * and turned into slider percentages.
	 */
	private int blockCount,currentBlock,currentSize,fileSize;
	private File tempRecording;
	
	/**
	 * Keeps the incoming-video texture transform in step with its size. It passes the fixed
	 * rotation value 2 instead of the display rotation. It re-applies the view's hflip/vflip scale
	 * on every frame, so a flip set elsewhere shows at once.
	 */
	TextureView.SurfaceTextureListener playbackTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			Log.e(TAG, "onSurfaceTextureAvailable " + width + ", " + height);
			int rotation = 2;
			
			Matrix matrix = ImageOperations.configureTransform(width, height, mPlaybackSurfaceView.getWidth(), mPlaybackSurfaceView.getHeight(),rotation);
			mPlaybackSurfaceView.setTransform(matrix);
			mPlaybackSurfaceView.setScaleX(mPlaybackSurfaceView.hflip);
			mPlaybackSurfaceView.setScaleY(mPlaybackSurfaceView.vflip);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			Log.e(TAG, "onSurfaceTextureAvailable " + width + ", " + height);
			
			int rotation = 2;
			
			Matrix matrix = ImageOperations.configureTransform(width, height, mPlaybackSurfaceView.getWidth(),mPlaybackSurfaceView.getHeight(), rotation);
			mPlaybackSurfaceView.setTransform(matrix);
			mPlaybackSurfaceView.setScaleX(mPlaybackSurfaceView.hflip);
			mPlaybackSurfaceView.setScaleY(mPlaybackSurfaceView.vflip);
		}
		
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning false tells TextureView not to release the SurfaceTexture itself when the
			// view goes away.
			return false;
		}
		
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			mPlaybackSurfaceView.setScaleX(mPlaybackSurfaceView.hflip);
			mPlaybackSurfaceView.setScaleY(mPlaybackSurfaceView.vflip);
		}
	};

	/**
	 * Recomputes the local preview transform from the current display rotation whenever the
	 * preview texture appears or is resized.
	 */
	TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener(){

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			Log.e(TAG, "onSurfaceTextureAvailable " + width + ", " + height);
			
			int rotation= getWindowManager().getDefaultDisplay().getRotation();				
			Matrix matrix = ImageOperations.configureTransform(width, height, camPreview.getWidth(), camPreview.getHeight(),rotation);
			camPreview.setTransform(matrix);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			Log.e(TAG, "onSurfaceTextureSizeChanged " + width + ", " + height);
			
			int rotation= getWindowManager().getDefaultDisplay().getRotation();				
			Matrix matrix = ImageOperations.configureTransform(width, height, camPreview.getWidth(), camPreview.getHeight(), rotation);
			camPreview.setTransform(matrix);
									
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			
		}};
	/**
	 * Second half of the camera start sequence. When the session created in onOpened is
	 * configured, a repeating preview request feeds both the on-screen preview and the encoder
	 * surface, so each frame is shown and encoded. The session is kept so closeCamera can close
	 * it.
	 */
	private final CameraCaptureSession.StateCallback mCaptureSessionStateCallback = new CameraCaptureSession.StateCallback(){

		@Override
		public void onConfigured(CameraCaptureSession session) {
		
				try {
					cameraCaptureSessions = session;					                 
	
					CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
					
		            // Both targets must be among the surfaces the session was created with in
		            // onOpened. A request aimed at a surface not listed there is rejected by the
		            // camera.
		            builder.addTarget(mCamPreviewSurface);
		            builder.addTarget(videoCap.encodeSurface);
		            
		            // No capture callback is needed because the frames are consumed by the two
		            // surfaces. The handler keeps repeat-request work on the camera thread.
		            session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
		        } catch (Exception e) {
		            Log.e(TAG, "createCaptureSession threw CameraAccessException.", e);
		        }
			
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {

		}

		@Override
		public void onClosed(CameraCaptureSession session) {

		}};
	
	
	private static final int MY_CAMERA_REQUEST_CODE = 100;
	private static final int MY_MIC_REQUEST_CODE = 101;
	private static final int MY_MIC_REQUEST_CODE_FOR_SPEAK = 102;
	private static final String TAG = "Camera:";
	private static final float MAX_PENWIDTH = 10;
	
	private String[] availableCams;
	
	/**
	 * First half of the camera start sequence, triggered by openCamera. Every terminal callback
	 * re-enables the camera button that StartStopMyCam disabled, so the user can try again after
	 * an open, disconnect, error or close.
	 */
	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(@NonNull CameraDevice camera) {
			cameraDevice = camera;

			// If the preview texture is not available yet, the device stays open with no session
			// and the method returns before re-enabling the button.
			SurfaceTexture texture = camPreview.getSurfaceTexture();
			// We configure the size of default buffer to be the size of camera preview we
			// want.
			if (texture == null) {
				return;
			}

			// The preview buffer matches the encoder size (320x240 by default), so one frame
			// stream can feed both surfaces.
			texture.setDefaultBufferSize(mCamWidth, mCamHeight);

			mCamPreviewSurface = new Surface(texture);
			
			List<Surface> surfaces = new ArrayList<>();
			surfaces.add(mCamPreviewSurface);			
			// videoCap must already exist here. StartStopMyCam creates it before calling
			// openCamera.
			surfaces.add(videoCap.encodeSurface);									
			try {
				camera.createCaptureSession(surfaces, mCaptureSessionStateCallback, mBackgroundHandler);
			
			} catch (Exception e) {
				Log.e(TAG, "createCaptureSession threw CameraAccessException.", e);
				e.printStackTrace();
			}
			
			Safe_EnableCamButton();						
		}
		
		@Override
		public void onDisconnected(@NonNull CameraDevice camera) {
			Log.e(TAG, "CameraDevice.StateCallback - onDisconnected");
			if (cameraDevice != null) {
				cameraDevice.close();
			}

			Safe_EnableCamButton();
		}

		@Override
		public void onError(@NonNull CameraDevice camera, int error) {
			Log.e(TAG, "CameraDevice.StateCallback - onError " + error);
			if (cameraDevice != null) {
				cameraDevice.close();
			}

			Safe_EnableCamButton();
		}
		
		@Override
		public void onClosed(@NonNull CameraDevice camera) {
			Log.v(TAG, "CameraDevice.onClosed(" + camera.getId() + ")");
			
			Safe_EnableCamButton();
		}
	};

	/**
	 * Synchronized accessors, so the recording flag reads consistently whichever thread asks.
	 */
	public synchronized boolean isRecording(){
		return this.recording;
	}
	public synchronized void setRecording(boolean val){
		this.recording = val ;
	}
	/**
	 * videoCap is the outgoing encoder for this device's camera, and videoConnector is the single
	 * incoming stream from another user. Each is null while inactive.
	 */
	public VideoConnector videoCap=null;
	public VideoConnector videoConnector=null;
	
	private int handsCount=0;
	private int yesCount=0;
	private int nosCount=0;
	/**
	 * Drawing-tool settings kept across board switches. The toolbox callbacks update them, and
	 * Safe_DisplayWhiteBoard copies them into every newly shown canvas.
	 */
	private int storedShapeOutlineWidth=3;
	private int storedShapeHighlighterWidth=15;
	private int storedShapeTextSize=18;
	private int storedShapeType=AptConst.ptNone;
	private int storedShapeOutlineColor=0xFF000000;
	private int storedShapeFontColor=0xFF000000;
	private int storedShapeFillColor=0xFFFFFF00;
	private int storedCanvasMode=AptConst.tmBrowse;
	private int _CurrentPresentationId;
	private PopupMenu wbPopupMenu;
	private FrameLayout flMain, flWBHolder, flWB;
	private EditText wbAddressBar;
	private ImageButton wbBtnBlank,wbBtnRefresh,wbBtnBack;
	private LinearLayout wbNavBar;
	private ListView lvPresentations,lvPollResults;
	private ColorPickerView newWBColorPicker;
	private WBToolBox wbToolBox;
	private LibraryListAdapter presentationsAdapter;
	private PollResponseAdapter pollResponseAdapter=null;
	/**
	 * Known boards by index and title, filled through addWBToList. It drives the board picker,
	 * swipe navigation and slide reuse in launchSlide. The methods that change it are
	 * synchronized.
	 */
	private Vector<WhiteboardTitle> WBArray=new Vector<WhiteboardTitle>();	
	private SyviriaConnector syviriaConnector = null;
	/**
	 * Set when a delayed reconnect is scheduled and cleared by SyviriaConnector once its attempt
	 * returns. This stops repeated failures inside the 10-second wait from stacking extra
	 * attempts.
	 */
	private boolean _reconnectionPending;
	/**
	 * Scale mode passed to TActivePaintBox when a board is loaded from a recording file.
	 */
	public int StoredScaleType = 1;
	private ProgressBar wbLoadProgress;
	private View mPresentations;
	private View mPollResults;
	private int newMessagesCount=0,newNotesCount=0;
	private int CurrentViewID=0; //0-wb, 1-browser, 2-app share, 3 chat, 4- notes
	private TFileInfo1 _CurrentPresentationFi1;
	private int _CurrentSlideNo;
	private PhoneCallListener phoneStateListener;
		
	public synchronized void setDwActivity(String msg){ 
		
	
	}
	
	public synchronized void setFileSize(int val){
		this.fileSize=val;
	}
	
	public synchronized void setBlockCount(int val){
		this.blockCount=val;
	}
	
	public synchronized int getBlockCount(){
		return this.blockCount;
	}
	
	/**
	 * Converts the played block into a slider percentage on the UI thread. For example, block 25
	 * of 200 gives 25*100/200 = 12.5. blockCount must be set first, because float division by zero
	 * gives Infinity or NaN rather than an exception.
	 */
	public synchronized void setCurrentBlock(int val){
		this.currentBlock=val;
		runOnUiThread(new Runnable(){public void run(){
			float proplen=MainActivity.this.currentBlock*100f/MainActivity.this.blockCount;
			slider.setCurrentProgressValue(proplen);
		}});
	}
	
	/**
	 * Same conversion for downloaded bytes against fileSize: 3000 of 12000 bytes puts the download
	 * track at 25 percent.
	 */
	public  synchronized void setCurrentSize(int val){
		this.currentSize=val;
		runOnUiThread(new Runnable(){public void run(){
			float proplen=MainActivity.this.currentSize*100f/MainActivity.this.fileSize;
			slider.setCurrentDownloadValue(proplen);
		}});
			
	}

	
	/**********************************************************************/
	@Override
	protected void onStart() {
		super.onStart();
		// Keeps the display awake for the visible session. onDestroy clears the flag again.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//KEEP SCREEN ON ON RESUME
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The orientation listener is active only while the activity is in the foreground. It is
		// null if onCreate left early for the login screen, hence the null checks here and in
		// onResume.
		if(mOrientationListener != null)
            mOrientationListener.disable();
	}
	
	@Override
	protected void onResume() {
		if(mOrientationListener != null)
            mOrientationListener.enable();
		super.onResume();
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Turned off first, so connection-loss callbacks triggered by the disconnect below cannot
		// schedule a reconnect.
		allowReconnection = false;
		try{
			stopCallListener();
			Disconnect();
			// Stops the local camera and encoder, then any incoming stream. Exceptions are only
			// printed, so the file cleanup below still runs.
			StartStopMyCam("", true);
			StopVideoFromUID(0);
		}catch(Exception e){System.out.println(e);	}

		if (tempRecording != null) {
			tempRecording.delete();			
		}
		
		// Empties the app temp folder, which holds the playback recording and board files. Only
		// direct children are deleted.
		File d = new File(DataModule.getAppTempFolder(this));
		if (d.isDirectory()) {
		    String[] children = d.list();
		    for (int i = 0; i < children.length; i++) {
		        new File(d, children[i]).delete();
		    }
		}
		
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onDestroy();
	}
		
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(SyviriaApplication)getApplicationContext();
		
		// Without a usable launch URI the activity hands over to the login screen. It returns
		// before any layout is set, so onDestroy and other lifecycle methods run with null views.
		if (!this.ReadInputParams()) {
			startActivity(new Intent(this, LogInActivity.class));
			finish();
			return;
		}
		
		// Window features must be requested before setContentView, so this order cannot change.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_main);
		
		// LoadControls branches on app.Mode, so ReadInputParams has to run before it.
		LoadControls();		
		startCallListener();
		 
		videoCap=null;
		
		
		// Live mode connects on a background thread while the wait layout covers the screen.
		// showWait(false) removes the cover when the room is joined or the attempt fails.
		if (app.Mode == 0 && allowReconnection) {
			showWait(true);
			syviriaConnector = new SyviriaConnector(this);
			syviriaConnector.start();
		}
		
		// Playback mode shows the main layout at once and starts reading the recording.
		if (app.Mode == 1) {
			showWait(false);
			StartPlayback(app.URLToPlay);
		}
		
		 // Recomputes the preview transform only when the display rotation actually changes, not
		 // on every sensor tick.
		 mOrientationListener = new OrientationEventListener(this) {
	            @Override
	            public void onOrientationChanged(int orientation) {
	                // A negative value means the device orientation is unknown, for example when
	                // it lies flat, so nothing changes.
	                if (orientation < 0) {
	                    return;
	                }
	                
	                if (camPreview == null) return;
	                
	                int rotation= getWindowManager().getDefaultDisplay().getRotation();				
	                
	                if (rotation != lastDeviceRotation) {
	                	Matrix matrix = ImageOperations.configureTransform(mCamWidth, mCamHeight, camPreview.getWidth(),camPreview.getHeight(),rotation);
						camPreview.setTransform(matrix);
						lastDeviceRotation = rotation;
						// Once openCamera has stored a camera id, the new rotation also goes to
						// the preview view and, if running, the encoder, so both rotate their
						// output together.
						if (cameraId != "") {
							camPreview.setDeviceRotation(lastDeviceRotation);
							if (videoCap != null) videoCap.setDeviceRotation(lastDeviceRotation);
						}
	                }
	            }
	        };
	        
	       
	}
	
	private OrientationEventListener mOrientationListener;

	/**
	 * Handles the three permission prompts. A camera grant only re-enables the camera button, so
	 * the user taps it again to start. Both microphone codes re-sync the speak button with
	 * VoiceAllowed and rebuild audio in the background. They differ only in that the join-time
	 * request shows a toast on denial. Neither starts speaking.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case MY_CAMERA_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	btnMyCam.setEnabled(true);
               
            }  else {
                Toast.makeText(this, getString(R.string.msg_cam_permission_needed), Toast.LENGTH_SHORT).show();
            }
            break;
        case MY_MIC_REQUEST_CODE:    
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	      
	          	btnSpeak.setEnabled(app.dm.VoiceAllowed);
	        	if (app.dm.VoiceAllowed) {
	        		btnSpeak.setBackgroundResource(R.drawable.a_mic_64);
	        	} else {
	        		btnSpeak.setBackgroundResource(R.drawable.a_micoff_64);
	        	}
	        	
	        	ReconnectAudioInBackground();          	         
        	} else {
        		Toast.makeText(MainActivity.this, getString(R.string.msg_audio_permission_denied), Toast.LENGTH_SHORT).show();
        		btnSpeak.setBackgroundResource(R.drawable.a_volume_64);
     		}
        	break;
        case MY_MIC_REQUEST_CODE_FOR_SPEAK:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	      
	          	btnSpeak.setEnabled(app.dm.VoiceAllowed);
	        	if (app.dm.VoiceAllowed) {
	        		btnSpeak.setBackgroundResource(R.drawable.a_mic_64);
	        	} else {
	        		btnSpeak.setBackgroundResource(R.drawable.a_micoff_64);
	        	}
	        	
	        	ReconnectAudioInBackground();          	         
        	} else {
        		btnSpeak.setBackgroundResource(R.drawable.a_volume_64);
     		}
        	break;
	}
}
	
	/**********************************************************************/
		
	  private boolean ReadInputParams(){
	   // Fills app's connection fields from the launch URI and sets app.Mode: 0 for a live join, 1
	   // for playback. It returns false for a missing URI or an unknown scheme. A join URI with a
	   // non-numeric port or room, or fewer than four path parts, also returns false through the
	   // catch, and onCreate then goes to login.
	   Uri params=getIntent().getData();
	   if(params==null) return false;
	   //elc8join://host/port/user/pass/room[/token]
	   String scheme=	params.getScheme().toLowerCase();
	   if(scheme.equals("elc8join")){
		   //read all params
		   try{
		   app.strHost=params.getHost();
		   List<String> pathlist =params.getPathSegments();
		   app.intPort=Integer.parseInt(pathlist.get(0));
		   app.strUsername=pathlist.get(1);
		   app.strPassword=pathlist.get(2);
		   app.intRoomID=Integer.parseInt(pathlist.get(3));
		   System.out.println("params "  + pathlist.size());
		   // The token is an optional fifth segment. For example, a path of /5000/u/p/12 gives
		   // port 5000, user u, password p, room 12 and an empty token.
		   if (pathlist.size() > 4) {
			   app.strToken = pathlist.get(4);
			   System.out.println("token received");
		   } else app.strToken = "";
		   app.Mode = 0;
		   return true;
		   
		  }catch(Exception e){
			  return false;
		  }
	   }
	   
	   if (scheme.equals("elc8url")) {
		   app.Mode = 1;
		   // replaceFirst hits the scheme at the start of the string, so the rest of the address
		   // is kept as is and only its scheme becomes http.
		   app.URLToPlay =params.toString().replaceFirst("elc8url", "http");
		   return true;
	   }
	   
	   if (scheme.equals("el8http")) {
		   app.Mode = 1;
		   app.URLToPlay =params.toString().replaceFirst("el8http", "http");
		   return true;
	   }
	   
	   // el8https becomes https. The schemes are compared whole, so the el8http branch above never
	   // catches it.
	   if (scheme.equals("el8https")) {
		   app.Mode = 1;
		   app.URLToPlay =params.toString().replaceFirst("el8https", "https");
		   return true;
	   }
	   
	   return false;
	  }
	  
	  
	  /**
	   * Closes the command socket and the audio link, then stops both playback threads, waiting at
	   * most 2000 ms for each. Any exception is swallowed, so callers cannot tell whether shutdown
	   * completed.
	   */
	  public void Disconnect(){
		  try{
		  if(app.socketConnector!=null) app.socketConnector.Disconnect();
		  if(app.audioConnector!=null) app.audioConnector.Disconnect();
		  if (eplayer != null) {
			  eplayer.Disconnect();
			  eplayer.join(2000);
		  }
		  
		  if (cplayer != null) { 
			  cplayer.Disconnect();
			  cplayer.join(2000);
		  }
	  }catch(Exception e){}
		 }
	  
	  /**
	   * Builds the shared-screen view on the calling thread, then initialises it, switches to the
	   * app-share view and attaches it on the UI thread.
	   */
	  public void CreateAPSView(TAppShareStruct aps){
		  assView = new AppShareView(this, aps);
		  runOnUiThread(new Runnable(){public void run(){
			  assView.Init();
			  _setView(constants.view_AppShare);
			  flAppShareView.addView(assView);
		  }});
	  }
	  
	  public void ClearAPSView(){
		  if (assView != null) {
			  // Copied into a final local because assView is set to null below before the posted
			  // runnable runs, and removing the view still needs the original reference.
			  final AppShareView view = assView;
			  view.Clear();
			  runOnUiThread(new Runnable(){public void run(){
				  flAppShareView.removeView(view);
				  _setView(constants.view_UsersAndChat);
			  }});
			  assView = null;
		  }
	  }
	  
	  /**
	   * Looks up every view and wires its listener. Several controls are hidden or left unwired in
	   * playback mode, so later code checks app.Mode before touching them. It must run after
	   * setContentView and before any network callback uses these fields.
	   */
	  private void LoadControls(){	
		  mainHolder = (FrameLayout)findViewById(R.id.mainHolder);
		waitLayout = (LinearLayout)findViewById(R.id.waitLayout); 
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		flMain = (FrameLayout)findViewById(R.id.flMain);
		flUserList = (FrameLayout)findViewById(R.id.flUserList);
		
		pnlReconnect = (RelativeLayout)findViewById(R.id.pnlReconnect);
		pnlReconnect.setVisibility(View.GONE);
		lblConnectionAttempt = (TextView)findViewById(R.id.lblConnectionAttempt);
		 
		flWB = (FrameLayout)findViewById(R.id.flWB);
		flWBHolder = (FrameLayout)findViewById(R.id.flWBHolder);
		// Resizes the current board whenever the holder's width or height changes. When both
		// change, updateWBSize runs twice.
		flWBHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

		    @Override
		    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

		        if(view.getWidth() != (oldRight - oldLeft)){
		        	updateWBSize();
		        }

		        if(view.getHeight() != (oldBottom - oldTop)){
		        	updateWBSize();
		        }
		    }
		});
		
		wbLoadProgress = (ProgressBar)findViewById(R.id.wbLoadProgress);
		wbLoadProgress.setVisibility(View.GONE);
		flAppShareView = (FrameLayout)findViewById(R.id.flAppShareView);
		flBrowser = (FrameLayout)findViewById(R.id.flBrowser);
		
		pnlMotionBar=(LinearLayout)findViewById(R.id.pnlMotionBar);
		lbWBTitle=(TextView)findViewById(R.id.lbWBTitleText);
		lbWBTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The board picker is offered only in live mode and only to accounts whose type is
				// not 0.
				if (app.Mode == 1) return; 
				if (app.ClientRecord.UserTypeID == 0) return;
				
				showWhiteboardList();
			}
		});
		lblNewMsgCount = (TextView)findViewById(R.id.lblMessageCount);
		lblNewNotesCount = (TextView)findViewById(R.id.lblNotesCount);
		lblHandsCount = (TextView)findViewById(R.id.lblHandsCount);
		lblPositiveCount = (TextView)findViewById(R.id.lblPositiveCount);
		lblNegativeCount = (TextView)findViewById(R.id.lblNegativeCount);
		
		if (app.Mode == 1) {
			pnlMotionBar.setVisibility(View.GONE);			
		}
		
		btnSpeak=(ToggleButton)findViewById(R.id.btnMic);
		if(app.Mode == 0){
			btnSpeak.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Checked means the user wants to speak. Without microphone permission the
					// toggle is reset and permission is requested. The result handler does not
					// capture voice, so the user taps again after granting.
					if(app.commandSender==null) return;
					if(btnSpeak.isChecked()){
						if (ContextCompat.checkSelfPermission(MainActivity.this,
			                    Manifest.permission.RECORD_AUDIO)
			                    != PackageManager.PERMISSION_GRANTED) {
							btnSpeak.setChecked(false);
			                ActivityCompat.requestPermissions(MainActivity.this,
			                        new String[]{Manifest.permission.RECORD_AUDIO},
			                        MY_MIC_REQUEST_CODE_FOR_SPEAK);
			            } else  app.commandSender.SendCaptureVoice();
					} else {
						app.commandSender.SendReleaseVoice();
					}
					}
			});	
		} else {
			btnSpeak.setVisibility(View.GONE);
		}
		
		
		btnMyCam=(ToggleButton)findViewById(R.id.btnMyCam);
		if(app.Mode == 0){
		// Unchecking stops the local camera. Checking starts it only after a permission check and
		// a device count. A single camera is used as is. With several cameras the frontal one is
		// chosen, and a toast says how to switch.
		btnMyCam.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {			
			// btn is unchecked
			if (btnMyCam.isChecked() == false) {
				StartStopMyCam("", true);
				toggleVideoLayout(false);
				return;
			}
			
			// The toggle is reset here because onRequestPermissionsResult only re-enables the
			// button and never starts the camera.
			if (ElectaCamera.checkCamPermissions(MainActivity.this) == false) {				
				Toast.makeText(MainActivity.this, getText(R.string.msg_cam_permission_needed), Toast.LENGTH_SHORT).show();
				btnMyCam.setChecked(false);
				ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
				return;
			}
			
			// Check if device has a camera
			
			int camCount = ElectaCamera.getCamsCount(MainActivity.this);
			if (camCount == 0) {
				Toast.makeText(MainActivity.this, getString(R.string.msg_no_cameras), Toast.LENGTH_SHORT).show();
				btnMyCam.setChecked(false);
			} else {				
				
				// Cached so swapCameras can cycle through the same list later.
				availableCams = ElectaCamera.getCamList(MainActivity.this);
									
				if (camCount == 1) {
					String camId = ElectaCamera.getCamByIndex(MainActivity.this,0);
					StartStopMyCam(camId, false);
				} else {
					String camId = ElectaCamera.getFrontalCameraId(MainActivity.this);
					StartStopMyCam(camId, false);
					Toast.makeText(MainActivity.this, getString(R.string.msg_switch_cam), Toast.LENGTH_LONG).show();
					toggleVideoLayout(true);
				}
				
				 
			} 
		}
		});
		} else {
			btnMyCam.setVisibility(View.GONE);
		}
		
		// region video setup
		camPreview = (AutoFitTextureView) findViewById(R.id.camera_preview);
		// camPreview (mode 0) shows the local camera, and mPlaybackSurfaceView (mode 1) shows an
		// incoming stream. Each has its own texture listener.
		camPreview.setSurfaceTextureListener(textureListener);
		camPreview.setActivity(this);
		camPreview.setMode(0);
		
		mPlaybackSurfaceView = (AutoFitTextureView) findViewById(R.id.playback_surfaceview);
		mPlaybackSurfaceView.setSurfaceTextureListener(playbackTextureListener);
		mPlaybackSurfaceView.setActivity(this);
		mPlaybackSurfaceView.setMode(1);
				
		// endregion
		
		
		flUserList.bringToFront();
		btnUserList=(ImageButton)findViewById(R.id.btnUsers);
		btnUserList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 _setView(constants.view_UsersAndChat);
				}
		});
		
		btnWB=(ImageButton)findViewById(R.id.btnWB);
		btnWB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 _setView(constants.view_Whiteboard);
				}
		});
		
		btnWBSettings = (ImageButton)findViewById(R.id.btnWbSettings);
		btnWBSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh local menu is built on every tap, so the wbPopupMenu field used by the
				// board picker is not affected.
				PopupMenu wbPopupMenu = new PopupMenu(MainActivity.this, btnWBSettings, Gravity.RIGHT);
				wbPopupMenu.getMenuInflater().inflate(R.layout.menu_whiteboard_teacher, wbPopupMenu.getMenu());
		        wbPopupMenu.setOnMenuItemClickListener(new WhiteBoardMenuListener());
		        wbPopupMenu.show();
			}
		});
		
		btnWbToggleScale = (ImageButton)findViewById(R.id.btnWbToggleScale);
		btnWbToggleScale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentCanvas != null) currentCanvas.setNextScaleType();
			}
		});
		btnWbRotate = (ImageButton)findViewById(R.id.btnWbRotate);
		btnWbRotate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rotation steps one quarter backwards: index 0 wraps to 3, and any other index
				// drops by one. Only the new image type is sent to the server. Nothing is rotated
				// locally here.
				if (app.ClientRecord.UserTypeID == 0) return;
				if (currentCanvas == null) return;
				
				if (currentCanvas.BackgroundImage == null) {
					Toast.makeText(MainActivity.this, getString(R.string.msg_nothing_to_rotate), Toast.LENGTH_LONG).show();
					return;
				}
					int currentRot = currentCanvas.getRotationIndex();
					int currentType = currentCanvas.getImageTypeIndex();
					currentRot--;
					if (currentRot < 0) currentRot = 3;
					
					currentType = currentCanvas.getNewImageType(currentType, currentRot);
					app.commandSender.SendRotateWhiteboard(currentCanvas.Index, currentType);
			}
		});
		btnWbToggleMarkup = (ImageButton)findViewById(R.id.btnWbToggleMarkup);
		btnWbToggleMarkup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.ClientRecord.UserTypeID == 0) return;
				if (currentCanvas == null) return;
				
				// Markup is toggled on the server and locally together, so the canvas changes
				// without waiting for any reply.
				if (currentCanvas.getMarkupVisible()) {
					app.commandSender.SendClearBoard(currentCanvas.Index, TActivePaintBox.ClearType_HideMarkup);
					currentCanvas.setMarkupVisible(false, true);
				} else {
					app.commandSender.SendClearBoard(currentCanvas.Index, TActivePaintBox.ClearType_ShowMarkup);
					currentCanvas.setMarkupVisible(true, true);
				}
			}
		});
		btnWbRemoveBoard = (ImageButton)findViewById(R.id.btnWbRemoveBoard);
		btnWbRemoveBoard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.ClientRecord.UserTypeID == 0) return;
				if (currentCanvas == null) return;
				
				// Board 1 is never removed. Confirming on it only erases its markup, while any
				// other board has its local markup cleared and is then removed on the server.
				// removeWBFromList(-1) keeps board 1 in the same way.
				if (currentCanvas.Index == 1) {
					SyviriaDialogs.ShowYesNoDialog(getString(R.string.msg_confirm), getString(R.string.msg_confirm_whiteboard_remove), MainActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
									app.commandSender.SendClearBoard(currentCanvas.Index, TActivePaintBox.ClearType_EraseMarkup);
									currentCanvas.ClearMarkup(false);
							}
						}
					});
					return;
				}
				
				SyviriaDialogs.ShowYesNoDialog(getString(R.string.msg_confirm), getString(R.string.msg_confirm_whiteboard_remove), MainActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
								currentCanvas.ClearMarkup(false);
								app.commandSender.SendRemoveBoard(currentCanvas.Index, 1);
						}
					}
				});
						
			}
		});
		btnWbAddBoard = (ImageButton)findViewById(R.id.btnWbAddBoard);
		btnWbAddBoard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.ClientRecord.UserTypeID == 0) return;
				if (currentCanvas == null) return;
				
				// At most one colour picker exists, and a second tap only raises it. Opening it
				// closes the drawing toolbox, and the toolbox closes the picker in turn, so the
				// two overlays never show together.
				if (newWBColorPicker != null) {
					newWBColorPicker.bringToFront();
					return;
				}
				
				hideWBToolBox();
				newWBColorPicker = new ColorPickerView(MainActivity.this, true, false, true);
				FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
				// Index -1 appends the picker after the board, so it draws on top.
				flWBHolder.addView(newWBColorPicker, -1, clp);
				newWBColorPicker.setListener(new ColorPickerEventListener() {
					@Override
					public void onColorSelected(ColorPickerView colorPickerView, int color) {
						hideNewBoardToolBox();
						// A colour choice creates a 1280x1024 board filled with that colour. The
						// image choice goes through onActivityResult, which instead passes the
						// bitmap, its own size and -1 as colour.
						app.commandSender.SendCreateXBoard(getString(R.string.msg_whiteboard_title), 1280, 1024, color, null, 1, 90, true);
					}
					@Override
					public void onImageSelected(ColorPickerView colorPickerView, Image image) {
						hideNewBoardToolBox();
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_picture)), PICK_IMAGE);
					}
					@Override
					public void onClosed(ColorPickerView colorPickerView) {
						hideNewBoardToolBox();
						System.out.println("Closed");
					}
				});
			}
		});
		
		btnWbDrawingTools = (ImageButton)findViewById(R.id.btnWBDrawingTools);
		btnWbDrawingTools.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.Mode == 1) return;
				// Playback never allows drawing. Type 0 accounts may draw only after board access
				// has been granted to them.
				if (app.ClientRecord.UserTypeID == 0 && !app.dm.BoardAllowed) return;
				
				// If the toolbox is already open, its swatch is re-synced with the stored colour
				// of the active tool and the toolbox is raised. No second toolbox is built.
				if (wbToolBox != null) {
					if (storedShapeType == AptConst.ptText) wbToolBox.setSelectedColor(storedShapeFontColor);
					if (storedShapeType == AptConst.ptFreeHand) wbToolBox.setSelectedColor(storedShapeOutlineColor);
					if (storedShapeType == AptConst.ptHighLighter) wbToolBox.setSelectedColor(storedShapeFillColor);
					wbToolBox.bringToFront();
					return;
				}
				
				hideNewBoardToolBox();
				btnWbDrawingTools.setBackgroundResource(R.drawable.selected_button_bg);
				wbToolBox = new WBToolBox(MainActivity.this);
				FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
				if (storedShapeType == AptConst.ptText) wbToolBox.setSelectedColor(storedShapeFontColor);
				if (storedShapeType == AptConst.ptFreeHand) wbToolBox.setSelectedColor(storedShapeOutlineColor);
				if (storedShapeType == AptConst.ptHighLighter) wbToolBox.setSelectedColor(storedShapeFillColor);
				flWBHolder.addView(wbToolBox, -1, clp);
				// The seek bar is a percentage of MAX_PENWIDTH: the default width 3 gives 3/10*100
				// = 30.
				wbToolBox.setSeekBarProgress((int)(storedShapeOutlineWidth / MAX_PENWIDTH * 100));
				wbToolBox.setListener(new DrawingToolboxEventListener() {
					@Override
					public void onClosed(WBToolBox drawingToolbox) {
						hideWBToolBox();
						System.out.println("toolbox closed");
					}
					// Puts the canvas into paint mode with the chosen shape and stored sizes, then
					// applies the toolbox's current colour through onColorChanged, which overrides
					// the colour set in the switch. For any other index only storedCanvasMode and
					// the button image change. The canvas keeps its mode until the next board is
					// shown.
					@Override
					public void onDrawingToolSelected(int index, int imageIndex) {
						if (currentCanvas == null) return;
						btnWbDrawingTools.setImageResource(imageIndex);
						storedCanvasMode = AptConst.tmPaint;
						switch(index) {
						case AptConst.ptText:
							currentCanvas.setNewShapeFontColor(storedShapeOutlineColor);
							currentCanvas.setNewShapeFontSize(storedShapeTextSize);
							currentCanvas.setCanvasMode(AptConst.tmPaint);
							currentCanvas.setNewShape(AptConst.ptText);
							storedShapeType = AptConst.ptText;
							break;
						case AptConst.ptFreeHand:
							currentCanvas.setNewShapeOutlineWidth(storedShapeOutlineWidth);
							currentCanvas.setNewShapeOutlineColor(storedShapeOutlineColor);
							currentCanvas.setCanvasMode(AptConst.tmPaint);
							currentCanvas.setNewShape(AptConst.ptFreeHand);
							storedShapeType = AptConst.ptFreeHand;
							break;
						case AptConst.ptHighLighter:
							currentCanvas.setNewShapeHighlighterWidth(storedShapeHighlighterWidth);
							currentCanvas.setNewShapeFillColor(storedShapeFillColor);
							currentCanvas.setCanvasMode(AptConst.tmPaint);
							currentCanvas.setNewShape(AptConst.ptHighLighter);
							storedShapeType = AptConst.ptHighLighter;
							break;
						}
						
						onColorChanged(index, wbToolBox.getCurrentColor());
					}
					@Override
					public void onEraserModeSelected(int imageIndex) {
						if (currentCanvas == null) return;
						btnWbDrawingTools.setImageResource(imageIndex);
						currentCanvas.setCanvasMode(AptConst.tmMultipleEraser);
						storedCanvasMode = AptConst.tmMultipleEraser;
					}
					@Override
					public void onSelectModeSelected(int imageIndex) {
						if (currentCanvas == null) return;
						btnWbDrawingTools.setImageResource(imageIndex);
						currentCanvas.setCanvasMode(AptConst.tmBrowse);
						storedCanvasMode = AptConst.tmBrowse;
					}
					// Maps the 0-100 bar to a pen width of up to MAX_PENWIDTH and derives the
					// other sizes from it. Position 50 gives outline 5, highlighter 25 and text
					// size 20. Positions below 10 truncate to width 0. The text size is only
					// stored and reaches the canvas on the next text tool or board switch.
					@Override
					public void onWidthChanged(int width) {
						if (currentCanvas == null) return;
						
						storedShapeOutlineWidth = (int)(width / 100f * MAX_PENWIDTH);
						storedShapeHighlighterWidth = storedShapeOutlineWidth * 5;
						storedShapeTextSize = storedShapeOutlineWidth * 4;
						currentCanvas.setNewShapeOutlineWidth(storedShapeOutlineWidth);
						currentCanvas.setNewShapeHighlighterWidth(storedShapeHighlighterWidth);
					}
					// Routes the colour by tool index: 3 sets the font colour, 8 the fill colour,
					// and the listed group the outline colour. Other indices are ignored. The
					// stored copy is what later boards receive.
					@Override
					public void onColorChanged(int index, int color) {
						switch (index) {
						case 3:
							currentCanvas.setNewShapeFontColor(color);
							storedShapeFontColor = color;
							break;
						
						case 0:
						case 1:
						case 2:
						case 4:
						case 7:
						case 10:
						case 14:
						case 18:
						case 15:
						case 16:
						case 17:
						case 19:
						case 20:
						case 21:
						case 11:
							currentCanvas.setNewShapeOutlineColor(color);
							storedShapeOutlineColor = color;
							break;
							
						case 8:
							currentCanvas.setNewShapeFillColor(color);
							storedShapeFillColor = color;
							break;
							
						}
					}
				});
			}
		});
		
		btnAppShare=(ImageButton)findViewById(R.id.btnAppShare);
		btnAppShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 _setView(constants.view_AppShare);
				}
		});
		
		btnBrowser=(ImageButton)findViewById(R.id.btnBrowser);
		btnBrowser.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			 _setView(constants.view_WebBrowser);
			}
		});
		

		btnPolling=(ImageButton)findViewById(R.id.btnPolling);
		btnPolling.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 Polling();
			}
		});
		
		btnOff = (ImageButton)findViewById(R.id.btnOff);
		btnOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		
		btnChatSetChat = (ImageButton)findViewById(R.id.btnChatSetChat);
		btnChatSetChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 _setView(constants.view_UsersAndChat);
				}
		});
		
		btnChatSetNotes = (ImageButton)findViewById(R.id.btnChatSetNotes);
		btnChatSetNotes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 _setView(constants.view_SessionNotes);
				}
		});
		
		btnChatSettings = (ImageButton)findViewById(R.id.btnChatSettings);
		btnChatSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.Mode == 1) return; 
				
				// Type 0 accounts get the reduced menu. Both menus share TextChatMenuListener.
				int menuRes = (app.ClientRecord.UserTypeID == 0) ? R.layout.pm_chat_settings_student : R.layout.pm_chat_settings_teacher;
				PopupMenu popupMenu = new PopupMenu(MainActivity.this, btnChatSettings, Gravity.RIGHT);
				popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
		        popupMenu.setOnMenuItemClickListener(new TextChatMenuListener());
		        popupMenu.show();
			}
		});
		
		if (app.Mode == 1) {
			btnChatSettings.setVisibility(View.GONE);
		}
		
		lvUsers = (ListView) findViewById(R.id.lvUsers); 
		// Built over app.dm.userList, which the update methods below change on the UI thread
		// before notifying this adapter.
		userListAdapter = new UserListAdapter(this, android.R.layout.simple_list_item_1,app.dm.userList,this);                                       
		lvUsers.setAdapter(userListAdapter);
		userListAdapter.clear();
		userListAdapter.notifyDataSetChanged();
		lvUsers.setOnItemClickListener(new UserListItemClickListener());
		sessionNotesAdapter = new  SessionNotesAdapter(getApplicationContext(), R.layout.session_notes_item,app,this);
		textChatAdapter = new  TextChatArrayAdapter(getApplicationContext(), R.layout.text_chat_item,app,this);
										   		
		lvTextChat = (ListView) findViewById(R.id.lvTextChat); 
		// Both chat lists share one adapter and always scroll to the newest line. _setView swaps
		// lvTextChat over to the notes adapter when notes are shown.
		lvTextChat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lvTextChat.setAdapter(textChatAdapter);
		
		embeddedTextChat = (ListView) findViewById(R.id.embeddedTextChat); 
		embeddedTextChat.setVisibility(View.GONE);
		embeddedTextChat.setAdapter(textChatAdapter);
		embeddedTextChat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		eMsg = (EditText) findViewById(R.id.eMsg);
		eMsg.clearFocus();
		btnTextSend = (ImageButton)findViewById(R.id.btnTextSend);
		btnTextSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendTextMessage();
			}
		});
		if (app.Mode == 0) {
			eMsg.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						// beforeTextChanged sees the old text, so this fires on the edit made
						// while the box holds exactly one character. That sends a single typing
						// notice instead of one per key. sendTextMessage sends the matching stop
						// notice.
						if( s.toString().length()==1){
							app.commandSender.SendTypingNotification(1);
						}
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			eMsg.setOnEditorActionListener( new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // Either the IME Done action or a hardware Enter key-down sends the message.
			        // Returning false lets the default handling continue.
			        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			        	sendTextMessage();
			        }
			        return false;
					}
			 });
		} else {
			eMsg.setVisibility(View.GONE);
			btnTextSend.setVisibility(View.GONE);
		}
		 
		 // Starts on the users-and-chat view, which also attaches the chat adapter and sets the
		 // input box visibility.
		 _setView(constants.view_UsersAndChat);

		imgBtnClap = (ImageView)findViewById(R.id.imgbtnClap);
		imgBtnHand = (ImageView)findViewById(R.id.imgbtnHand);
		imgBtnSmile = (ImageView)findViewById(R.id.imgbtnSmile);
		imgBtnYes = (ImageView)findViewById(R.id.imgbtnYes);
		imgBtnNo = (ImageView)findViewById(R.id.imgbtnNo);
		imgBtnClear = (ImageView)findViewById(R.id.imgbtnClear);
		
		imgBtnClear.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(app.commandSender==null) return;
				app.commandSender.SendClearMotions();
				}
			});
		
		// Each motion button carries its own motion code, which ImageButtonOnClickListener toggles
		// on or off.
		imgBtnClap.setOnClickListener(new ImageButtonOnClickListener(constants.motionClap));
		imgBtnHand.setOnClickListener(new ImageButtonOnClickListener(constants.motionHand));
		imgBtnSmile.setOnClickListener(new ImageButtonOnClickListener(constants.motionSmile));
		imgBtnYes.setOnClickListener(new ImageButtonOnClickListener(constants.motionYes));
		imgBtnNo.setOnClickListener(new ImageButtonOnClickListener(constants.motionNo));
		
		
		btnRec=(ImageButton)findViewById(R.id.btnRec);
		btnRec.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0){
				// Starts or stops according to the last state the server confirmed. The button's
				// look changes only when Safe_NotifyRecorder reports back.
				if(app.commandSender==null) return;
				if(isRecording()==false)
					app.commandSender.SendStartRecording(getString(R.string.recorderName));	
				else 	app.commandSender.SendStopRecording();	
			}
		});
		
		btnPlayPause = (ToggleButton)findViewById(R.id.btnPlayPause);
		btnPlayPause.setVisibility(View.VISIBLE);
		btnPlayPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0){
				// Checked means paused, and the slider is hidden while paused. The button is
				// hidden in live mode, where cplayer is null.
				cplayer.setPaused(btnPlayPause.isChecked());
				if (btnPlayPause.isChecked()) { 
					slider.setVisibility(View.INVISIBLE);
					btnPlayPause.setBackgroundResource(R.drawable.a_play_64);
				} else {
					slider.setVisibility(View.VISIBLE);
					btnPlayPause.setBackgroundResource(R.drawable.a_pause_64);
				}
				
			}
		});
		
		if (app.Mode == 0) {
			btnPlayPause.setVisibility(View.GONE);
		}
		
		wbView = (WebView) findViewById(R.id.wbView);
		wbView.setWebViewClient(new MyWebViewClient());          
        wbView.setWebChromeClient(new WebChromeClient());
        wbView.getSettings().setJavaScriptEnabled(true);
        wbView.getSettings().setSupportZoom(true);
        wbView.setInitialScale(100);
        wbNavBar = (LinearLayout)findViewById(R.id.wbNavBar);
        if (app.Mode == 1) {
			wbNavBar.setVisibility(View.GONE);
		}
        wbAddressBar = (EditText)findViewById(R.id.wbAddressBar);
        wbAddressBar.setOnEditorActionListener( new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	InputMethodManager imn = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imn.hideSoftInputFromWindow(v.getWindowToken(),0);
		        	String url = wbAddressBar.getText().toString();
		        	if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("ftp://") && !url.startsWith("ftps://")) url = "http://" + url;
		        	try{
		        	    new java.net.URL(url); 
		        	    InitiateNavigationToUrl(url, false);
		        	}catch(MalformedURLException e){
		        		Toast.makeText(MainActivity.this, R.string.msg_invalud_url, Toast.LENGTH_LONG).show();
		        	}   
		        }
		        // Always consumes the action, so the keyboard does not also process Enter.
		        return true;
			}
        });
        wbBtnBlank = (ImageButton)findViewById(R.id.wbBtnBalnk);
        wbBtnBlank.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InitiateNavigationToUrl("about:blank", false);
				wbAddressBar.setText("");
			}
        });
        
         
        wbBtnRefresh = (ImageButton)findViewById(R.id.wbBtnRefresh);
        wbBtnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Reloads by sending the original URL through InitiateNavigationToUrl. Any
					// exception, such as a null URL, is ignored.
					String url = wbView.getOriginalUrl().toString();
					InitiateNavigationToUrl(url, false);
				}catch(Exception exc){}
				
		    }
        });
        
        wbBtnBack = (ImageButton)findViewById(R.id.wbBtnBack);
        wbBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigates to the previous history entry through InitiateNavigationToUrl, so the
				// step is broadcast to the class instead of using the WebView's own goBack. Any
				// exception is ignored and the page stays as it is.
				WebBackForwardList bf = wbView.copyBackForwardList();
				if(bf != null && bf.getSize() > 0) {
					try{
				     String url = bf.getItemAtIndex(bf.getCurrentIndex() - 1).getUrl().toString();
				     InitiateNavigationToUrl(url, false);
				     wbAddressBar.setText(url);
					}catch(Exception exc){}
				}
				
				}
        });
        
        // The playback slider starts as a 6-pixel strip at the bottom. onTouchEvent toggles it
        // between 6 and 40 pixels.
        if (app.Mode == 1) {
        	slider = new SyviriaSlider(this);
	        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 6);	        
	        clp.gravity = Gravity.BOTTOM;
	        flMain.addView(slider, clp);
	        slider.setThumbListener(this);
        }
        btnSpeak.requestFocus();
		mainLayout.bringToFront();
	}
	
	/**
	 * Sends the text as a public message or a note, depending on which adapter lvTextChat shows.
	 * Blank or whitespace-only text is not sent, but the box is still cleared and the stop-typing
	 * notice still goes out.
	 */
	private void sendTextMessage() {
		String s=eMsg.getText().toString();
		if(s.trim().equals("")==false){ 
			if(lvTextChat.getAdapter()==textChatAdapter)
				app.commandSender.SendNewTextChatMessage(s,0,constants.msgTypePublic);
			else app.commandSender.SendNewTextChatMessage(s,0,constants.msgTypeNote);
			}
		eMsg.setText("");
		app.commandSender.SendTypingNotification(0);
		FTypeStatus=0;		
	}
	private static final int PICK_IMAGE = 101;
	private static final int PICK_PDF_PRESENTATION = 102;
	private LinearLayout waitLayout;
	
	/**
	 * Only accounts whose type is not 0, in live mode, can poll. If a result adapter already
	 * exists, No shows the current results and any other answer starts a new poll.
	 */
	private void Polling() {
		if (app.ClientRecord.UserTypeID == 0) return;
		if (app.Mode == 1) return; 
		if (pollResponseAdapter != null) {
			SyviriaDialogs.ShowYesNoDialog(getString(R.string.msg_PollSessionInProgress), getString(R.string.msg_star_new_poll_session),
				MainActivity.this,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) { //No, Show existing results
							showPollResults();
						} else { //Yes, create new poll
							createNewPoll();
						}
					}
				});
		} else {
			createNewPoll();
		}
	}
	
	/**
	 * Only account types 1000 and above navigate. The URL and browser view are broadcast first and
	 * then loaded locally. Lower types get no effect from the address bar or navigation buttons.
	 */
	private void InitiateNavigationToUrl(String url,boolean isTemporary){
		if(app.ClientRecord.UserTypeID>=1000) {
			app.commandSender.SendURL(url);
			app.commandSender.SendSetView(constants.view_WebBrowser);
			wbView.loadUrl(url);
		}
	}
			
	/**
	 * Removes the colour picker and forgets it, so the next add-board tap builds a new one. Does
	 * nothing when no picker is open.
	 */
	private void hideNewBoardToolBox() {
		if (newWBColorPicker == null) return;
		flWBHolder.removeView(newWBColorPicker);
		newWBColorPicker.setVisibility(View.GONE);
		newWBColorPicker = null;
	}
	
	/**
	 * Removes the drawing toolbox and restores the tools button's unselected look. Does nothing
	 * when no toolbox is open.
	 */
	private void hideWBToolBox() {
		if (wbToolBox == null) return;
		wbToolBox.setVisibility(View.GONE);
		flWBHolder.removeView(wbToolBox);
		wbToolBox = null;
		btnWbDrawingTools.setBackgroundResource(R.drawable.unselected_button_bg);
	}
	
	/**
	 * Moves to the next id in availableCams and wraps around. With two cameras and index 1
	 * current, the index becomes 2, equal to the length, so it wraps to 0. Only the device is
	 * closed. openCamera reuses the running thread and the existing videoCap.
	 */
	public void swapCameras() {
		if (cameraDevice == null) return;
		if (availableCams.length == 1) return;
		
		int currentIndex = Arrays.asList(availableCams).indexOf(cameraId);
		currentIndex++;
		if (currentIndex == availableCams.length) currentIndex = 0;
		
		cameraDevice.close();
		
		openCamera(mCamWidth, mCamHeight, availableCams[currentIndex]);
	}
		
	/**
	 * Sends a microphone permission change for every listed user except this client.
	 */
	private void setMicrophonesToAll(boolean flag) {
		TUserItem item;
		for (int i = 0; i < app.dm.userList.getCount(); i++) {
			item = app.dm.userList.list.get(i);
			if (item.UID != app.ClientRecord.UID) app.commandSender.SendToggleMicPermissionsOfUser(item.UID, flag);
		}
		
	}
	
	/**
	 * Sends a board permission change for every listed user except this client.
	 */
	private void setWhiteboardToAll(boolean flag) {
		TUserItem item;
		for (int i = 0; i < app.dm.userList.getCount(); i++) {
			item = app.dm.userList.list.get(i);
			if (item.UID != app.ClientRecord.UID) app.commandSender.SendToggleBoardPermissionsOfUser(item.UID, flag);
		}
	}
 
	/**
	 * Posted to the UI thread because camera callbacks arrive on the camera background thread.
	 */
	public void Safe_EnableCamButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnMyCam.setEnabled(true);
				
			}
		});
		
	}
	
	 /**
	  * Closes the current {@link CameraDevice}.
	  */
	 private void closeCamera() {
		 // Closes the session, then the device, then stops the camera thread. Nothing happens when
		 // no device was opened.
		 if (null != cameraDevice) {			
			if (cameraCaptureSessions != null) cameraCaptureSessions.close();

			cameraDevice.close();
			stopBackgroundThread();
		}
	 }
	 	 
	 /**
	  * Starts the camera thread, sizes and rotates the preview for width x height, then asks the
	  * camera service to open camId, and stateCallback continues from there. Missing permission
	  * returns silently, and a SecurityException shows a toast. cameraId is recorded only after
	  * the open request was accepted.
	  */
	 private void openCamera(int width, int height, String camId) {
		if (ElectaCamera.checkCamPermissions(this) == false) return;
						
		startBackgroundThread();
					
		CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			cameraCharacteristics = manager.getCameraCharacteristics(camId);		 
			StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);								
						
			camPreview.setAspectRatio(width, height);
			
			int rotation= getWindowManager().getDefaultDisplay().getRotation();				
			Matrix matrix = ImageOperations.configureTransform(width, height, camPreview.getWidth(), camPreview.getHeight(),rotation);
			camPreview.setTransform(matrix);
			lastDeviceRotation = rotation;
			
			manager.openCamera(camId, stateCallback, mBackgroundHandler);
			
			cameraId = camId;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (SecurityException se) {
			Toast.makeText(this, R.string.msg_cam_permission_needed, Toast.LENGTH_SHORT).show();
		}				
	}
	 
	 
	 /**
	  * Starts a background thread and its {@link Handler}.
	  */
	 protected void startBackgroundThread() {
		 // Returns early while a thread exists, which lets swapCameras reopen a camera without
		 // starting a second thread.
		 if (this.mBackgroundThread != null) return;
		 this.mBackgroundThread = new HandlerThread("Camera Background Thread");
		 this.mBackgroundThread.start();
		 this.mBackgroundHandler = new Handler(mBackgroundThread.getLooper());		 
	 }
	 
	  /**
	   * Stops the background thread and its {@link Handler}.
	   */
	  protected void stopBackgroundThread() {
		  // quitSafely lets messages already queued on the camera looper finish. join then waits
		  // for the thread to end before the fields are cleared.
		  mBackgroundThread.quitSafely();
	      try {
	      	   mBackgroundThread.join();
	           mBackgroundThread = null;
	           mBackgroundHandler = null;
	        } catch (InterruptedException e) {
	           	e.printStackTrace();	           	
	        }
	 }

	  /**
	   * Only the board this client currently shows is rotated. Updates for other boards are
	   * ignored.
	   */
	  public void Safe_SetBoardRotation(int boardIndex, final int imageType){
		  if (boardIndex != app.dm.MyBoardIndex) return;
		  if (currentCanvas == null) return;
		  runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        currentCanvas.setRotation(imageType);
		    }			
		  });		  
		}
	  
	  public void Safe_HideVideoPlayerView(){
		  runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        mPlaybackSurfaceView.setVisibility(View.INVISIBLE);
		    }			
		  });		  
		}
	  
	  /**
	   * Stops whichever incoming stream is open. uid is not consulted because only one remote
	   * stream is held at a time.
	   */
	  public void StopVideoFromUID(int uid){
		 
		  if(videoConnector!=null){			  
			 
				  videoConnector.stopVideo();
				  videoConnector=null;
				  mPlaybackSurfaceView.setVisibility(View.INVISIBLE);
						 
		  }
	  }
	  
	  
	/**
	 * Works as a toggle. If any remote stream is open, it is closed and nothing new starts, even
	 * for a different user. Otherwise the playback texture must already exist. Its buffer is sized
	 * to the camera size and a VideoConnector renders the user's stream into it.
	 */
	private void getVideoFromUser(int uid) { 
		  
		if (videoConnector != null) {
			// there is another video instance open close it	
			videoConnector.stopVideo();
			videoConnector = null;
			mPlaybackSurfaceView.setVisibility(View.INVISIBLE);
			return;
		}
		mPlaybackSurfaceView.setVisibility(View.VISIBLE);
		mPlaybackSurfaceView.bringToFront();
		SurfaceTexture texture = mPlaybackSurfaceView.getSurfaceTexture();
		// We configure the size of default buffer to be the size of camera preview we
		// want.
		if (texture == null) {
			mPlaybackSurfaceView.setVisibility(View.INVISIBLE);
			return;
		}

		texture.setDefaultBufferSize(mCamWidth, mCamHeight);
		mPlaybackSurface = new Surface(texture);
		Matrix matrix = ImageOperations.configureTransform(mCamWidth, mCamHeight, mPlaybackSurfaceView.getWidth(), mPlaybackSurfaceView.getHeight(), 2);
		mPlaybackSurfaceView.setTransform(matrix);
		    videoConnector = new VideoConnector(this, app.dm.Host, app.dm.Port, app.loginRecord.Username, app.loginRecord.Password,
					app.intRoomID, app.dm.UID, uid, app.dm.ProxyAuthenticate, app.dm.ProxyUsername, app.dm.ProxyPassword,
					mPlaybackSurface);
			videoConnector.Go();
		
	}

	/**
	 * With stopFlag set it closes the camera before stopping the encoder, hides the preview and
	 * ignores camId. To start, video must be allowed. The encoder connector is created first and
	 * the camera opened second, because onOpened needs videoCap.encodeSurface. The button stays
	 * disabled until a camera callback re-enables it.
	 */
	private void StartStopMyCam(String camId, boolean stopFlag) {
		 
		if ( (app.dm.VideoAllowed == false) && (stopFlag == false)) {
			Toast.makeText(this, getString(R.string.msg_video_not_allowed), Toast.LENGTH_SHORT).show();
			return;
		}
		if(stopFlag)
		{
			if (null != videoCap) {
				closeCamera();
				videoCap.stopVideo();
				videoCap=null;
				camPreview.setVisibility(View.INVISIBLE);
			
			}
			return;
		}
		
		btnMyCam.setEnabled(false);
		camPreview.setVisibility(View.VISIBLE);
		camPreview.bringToFront();
		
		int sensorOrientation = ElectaCamera.getCamCharacteristics(this, camId).get(CameraCharacteristics.SENSOR_ORIENTATION);
		videoCap = new VideoConnector(this, mCamWidth, mCamHeight, mCamFrameRate, mCamKeyRate, app.dm.Host, app.dm.Port, app.loginRecord.Username,
										app.loginRecord.Password, app.intRoomID,
										app.dm.UID, 0, app.dm.ProxyAuthenticate,
										app.dm.ProxyUsername, app.dm.ProxyPassword, getWindowManager().getDefaultDisplay().getRotation());
		
		openCamera(mCamWidth, mCamHeight, camId);
		videoCap.Go();		
	}
	
	

	@Override
	public void onBackPressed() {
		// Exit needs confirmation. Yes disables reconnection before disconnecting, so the dropped
		// socket is not treated as a lost connection.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(R.string.question_exit_question)
		  .setTitle(R.string.title_confirm)
		  .setCancelable(false)
		  .setPositiveButton(getString(R.string.yes),
		    new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog,int id) {								
				allowReconnection = false;
				Disconnect();
				finish();
		   }
		  })
		 .setNegativeButton(getString(R.string.no),
		   new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog,int id) { 
		      dialog.cancel();
		  }});
		  AlertDialog alert = builder.create();
		  alert.show();
	  }
	
	
	
/***************RECONNECTION METHODS******************************************************/
	 
	public int ConnectToServer(boolean reconnect) {		
		// Runs on SyviriaConnector's thread. Returns 0 on success, 500 when no port connects, 21
		// on a version mismatch, 1 on login failure, or the non-zero code from StartProcessors.
		// Any earlier socket connector is stopped and disconnected before a new one is built.
		app.loginRecord = new TLoginRecord(app.strHost,app.intPort,app.strUsername,app.strPassword,app.intRoomID,0,0);
		
		if(app.socketConnector!=null){
			app.socketConnector.StopProcessors();
			app.socketConnector.Disconnect();
		}
		app.socketConnector=new SocketConnector(app.loginRecord,this);
		// Tries Port1 first, then Port2 and Port3 only when they are positive, and stops at the
		// first that connects.
		app.socketConnector.Connect(app.loginRecord.Host,app.loginRecord.Port1);
		
		if(!app.socketConnector.Connected&&app.loginRecord.Port2>0)
			app.socketConnector.Connect(app.loginRecord.Host,app.loginRecord.Port2);
		
		if(!app.socketConnector.Connected&&app.loginRecord.Port3>0)
			app.socketConnector.Connect(app.loginRecord.Host,app.loginRecord.Port3);
		
		if(!app.socketConnector.Connected){
			return 500; //SERVER_UNREACHABLE;
		}
		
		int version=	SocketConnector.CheckVersion( app.socketConnector.out,app.socketConnector.in,constants.cConnectionType_Client);	
			if(version!=0) return 21; //INVALID_VER
	//LOGIN
		int loginresult=app.socketConnector.LogIn();
		if(loginresult!=0) return 1; //WRONG CREDENTIALS

		//START PROCESSOR THREAD
		app.commandHandler=new CommandHandler(this);  
		addLogMessage("Starting Processor Thread\n");
		// The command handler must exist before the processors start, because it is handed to
		// them. The sender is created only afterwards, once the processors are running.
		int procthval=app.socketConnector.StartProcessors(app.commandHandler);
		if(procthval!=0) return procthval;
		app.socketConnector.socketWriter.setBytesPerSecond(app.dm.ConnectionSpeed);
		app.commandSender= new CommandSender(app.socketConnector);
		// The token is skipped when it equals the fixed value that Safe_SetServerStatus writes
		// after a connection loss, so reconnect attempts log in without it.
		if (app.strToken.equals("00000000-0000-1111-0000-000000000000") == false) app.commandSender.SendToken(app.strToken);
		
		// After login the client reports its speed, timezone and port needs, and only then asks to
		// join the room.
		app.commandSender.SendConnectionSpeedToServer(1000,2000);
		app.commandSender.SendTimezone();
		app.commandSender.SendNeedRemotePorts();
		app.commandSender.SendJoinVirtualRoom(app.loginRecord.RoomId);
		
		// Reset so the next loss starts counting from 0 in the reconnect panel.
		numberOfReconnectAttempts = 0;
		
		return 0;//SUCCESS
	}
	
	
	/**
	 * Called by SyviriaConnector with 3 after an unreachable server; ss is only logged. The wait
	 * layout is always removed. Unless reconnection is off, it then stops local and incoming
	 * video, dims and disables the main layout under the reconnect panel, and schedules another
	 * attempt.
	 */
	public void Safe_SetServerStatus(final int ss){		
		System.out.println(">> ServerStatus " + ss);
		showWait(false);
		if (allowReconnection == false) return;
				
		runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				
				app.strToken = "00000000-0000-1111-0000-000000000000";
				StartStopMyCam("", true);
				StopVideoFromUID(0);
				
				pnlReconnect.setVisibility(View.VISIBLE);
				
				mainLayout.setAlpha(0.3f);
				mainLayout.setEnabled(false);
				
				lblConnectionAttempt.setText(String.format(getString(R.string.countConnecting), numberOfReconnectAttempts));
				pnlReconnect.bringToFront();
				
				// From the initial value 1, each failure with the counter at 20 or less increments
				// it and schedules an attempt, so twenty retries run (counter 2 to 21). The
				// failure that finds 21 disables reconnection and shows a final alert. An attempt
				// already pending is never doubled.
				if (numberOfReconnectAttempts <= 20) {				
					if (!_reconnectionPending) {
						numberOfReconnectAttempts++;
						ReconnectDelayed();
					}
				} else {
					allowReconnection = false;
					Tools.showAlert(MainActivity.this, R.string.msgUnableToConnect, R.string.title_disconnected, R.string.btnClose, true);
				}
					
		}});
		
   }
	
	private void ReconnectDelayed() {
		_reconnectionPending = true;
		// Created inside the UI runnable, so this Handler uses the main looper. The new
		// SyviriaConnector starts 10000 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {				
				syviriaConnector = new SyviriaConnector(MainActivity.this);
				syviriaConnector.start();				
			}}, 10000);
	}
	
	/**
	 * Empties chat, notes and the user list on the UI thread, since the list views read them while
	 * drawing.
	 */
	public void Safe_InitRoomVars(){
		runOnUiThread(new Runnable(){
			public void run(){		
				textChatAdapter.clear();
				sessionNotesAdapter.clear();
				textChatAdapter.notifyDataSetChanged();
				sessionNotesAdapter.notifyDataSetChanged();
				userListAdapter.clear();
				userListAdapter.notifyDataSetChanged();	
			}});	
	}
	
	/**
	 * Runs when the room join succeeds. Codec ids are copied from the room header before audio
	 * starts, because ReconnectAudio builds its connector from app.dm.AudioCodecId. It then
	 * requests boards, URL, view, status packs, chat and notes state and history, and finally
	 * reports screen size and density.
	 */
	public void joinedVirtualRoom(){
		
		showWait(false);
		
		if (app.Mode == 1) {
			return;
		}   
		userListAdapter.setMyId(app.dm.UID);
		
		app.dm.AudioCodecId=app.roomHeader.DefaultAudioCodecID;
		app.dm.VideoCodecId=app.roomHeader.DefaultVideoCodecID;
		textChatAdapter.clear();
		sessionNotesAdapter.clear();
		WBArray.clear();
		RefreshTextChat();
		
		app.commandSender.SendGetClientIDs();
		
		System.out.println("About to load Codec");
		
		runOnUiThread(new RunnableToast(this,getString(R.string.msg_InClassroom)+" \n"+app.roomHeader.Name, defToastDur,Color.DKGRAY));
		
		// Audio starts only for a supported codec. Without microphone permission it waits for the
		// MY_MIC_REQUEST_CODE result, which rebuilds audio on a background thread.
		if(AudioFormatTools.IsCompressorSupported(app.dm.AudioCodecId)){		
		//Init audio
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_MIC_REQUEST_CODE);
			     }else{
				 // Called directly, so audio setup runs on whichever thread delivered the join.
				 ReconnectAudio();
			}
		}else{
			Toast.makeText(this, R.string.msg_unsupported_audio_format, Toast.LENGTH_LONG).show();
		}
		//end audio
		
		app.commandSender.SendLoadServerBoards(true);
		app.commandSender.SendGetActiveBoard();
		app.commandSender.SendGetCurrentURL();		
		app.commandSender.SendGetBoardView();
		app.commandSender.SendGetClientStatusPack();
		app.commandSender.SendAppShareGetInitialStatus();
		
		ToggleModeratorStatus(app.ClientRecord.UID, app.ClientRecord.UserTypeID);
		app.commandSender.SendGetChatStatus(); 
		app.commandSender.SendGetNotesStatus();
		
		app.commandSender.SendGetBreakOutRoomStatus();
		
		app.commandSender._SendSimpleCommand(Commands.cmd_GetHostAccountType);
		
		app.commandSender.SendLoadTextChatLog(app.dm.MaxChatLogSize);
		
		app.commandSender.SendGetAccountAdditionalData();
		
		 DisplayMetrics metrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(metrics);
		app.commandSender.Send_ClientSystemRecord(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
		
				
	}
	
	public void joinVirtualRoomDenied(int reason){
		showWait(false); 
		
		runOnUiThread(new RunnableToast(this,getString(R.string.msg_AccessDenied)+" ["+reason+ "]", Toast.LENGTH_LONG,Color.DKGRAY));
	}
	
	/**
	 * The list changes on the UI thread because the adapter reads it while drawing. The entry
	 * toast is optional.
	 */
	public void addUserToList(final TUserItem tmpitem,boolean showmessage){
		runOnUiThread(new Runnable(){
			public void run(){
				app.dm.userList.add(tmpitem);
				userListAdapter.notifyDataSetChanged();				
				}});
		if(showmessage)
			runOnUiThread(new RunnableToast(this,String.format(getString( R.string.user_entered), tmpitem.FullName), defToastDur,Color.DKGRAY)); 
	}
	
	/**
	 * Unknown users are ignored. The typing flag is set on the UI thread just before the list
	 * redraws.
	 */
	public void setTypingInfo(int uid,final boolean typing){
		final TUserItem item=app.dm.userList.itemByUid(uid);
		
		if(item!=null) runOnUiThread(new Runnable(){
			public void run(){
				item.TypingStatus=typing;
				userListAdapter.notifyDataSetChanged();
				}});
	}
	 public void Safe_RefreshListView(){
		 runOnUiThread(new Runnable(){public void run(){userListAdapter.notifyDataSetChanged();}});
	 }
 
	public void RefreshTextChat(){
		runOnUiThread(new Runnable(){public void run(){
			if(lvTextChat.getAdapter()==textChatAdapter) textChatAdapter.notifyDataSetChanged();	
			if(lvTextChat.getAdapter()==sessionNotesAdapter) sessionNotesAdapter.notifyDataSetChanged();}});
	}
	
	/**
	 * The user is looked up first, so the leave toast can still show the name after removal has
	 * been posted. Unknown ids are ignored.
	 */
	public void removeUserFromList(final int userID){
		final TUserItem item=app.dm.userList.itemByUid(userID);
		if(item==null) return;
		runOnUiThread(new Runnable(){
			public void run(){
				app.dm.userList.removeUserFromList(userID);
				userListAdapter.notifyDataSetChanged();
				}});
		if(item!=null) runOnUiThread(new RunnableToast(this,String.format( getString( R.string.msg_user_left),item.FullName), defToastDur, Color.DKGRAY));
		}
	
	/**
	 * Copies a status pack into the listed user on the UI thread. For this client it also sets the
	 * global permissions: voice when the mike status is speaking or granted, video when
	 * broadcasting or granted. Unknown users are ignored.
	 */
	public void updateUserStatus(final TClientStatusPack tcs){
		runOnUiThread(new Runnable(){public void run(){
		final TUserItem item=app.dm.userList.itemByUid(tcs.UID);
		if(item==null) return;
		app.dm.userList.setMotionStatus(item,tcs.MotionStatus,false);
		
		if(tcs.UID==app.dm.UID){
			app.dm.VoiceAllowed=(tcs.Mike_Status==constants.msSpeaking)|(tcs.Mike_Status==constants.msGranted);
			app.dm.BoardAllowed=tcs.Board_BoardAllowed;
			app.dm.VideoAllowed = (tcs.Video_Status==constants.camBroadcasting)|(tcs.Video_Status==constants.camGranted);
		}
		
		item.getStatusPack().Mike_Status=tcs.Mike_Status;
		item.VoiceAllowed=(tcs.Mike_Status==constants.msGranted)|(tcs.Mike_Status==constants.msSpeaking);
		item.getStatusPack().Video_Status = tcs.Video_Status;
		item.getStatusPack().MotionStatus = tcs.MotionStatus;
		item.getStatusPack().AppShareStatus = tcs.AppShareStatus;
		item.BoardAllowed=tcs.Board_BoardAllowed;
		
		
		Safe_RefreshListView();
		}});
	
	}

	/**
	 * Recomputes control visibility from mode, permissions and account type. The blocks run in
	 * order, and later ones override earlier ones. For example, record is first shown for type
	 * 1000 and above, then hidden again when the room disallows recordings or in playback. Types 1
	 * to 999 match neither board-button block and keep whatever those buttons showed before.
	 */
	public void Safe_UpdateControls(){
		runOnUiThread(new Runnable(){	
			public void run(){				 
						   // Without microphone permission the speak button only shows the speaker
						   // icon, and its enabled state is left as it was.
						   if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
							   btnSpeak.setBackgroundResource(R.drawable.a_volume_64);
						   } else {
							   btnSpeak.setEnabled(app.dm.VoiceAllowed);
						       if (app.dm.VoiceAllowed) {
								btnSpeak.setBackgroundResource(R.drawable.a_mic_64);
						   } else {
								btnSpeak.setBackgroundResource(R.drawable.a_micoff_64);
						   }}
						
						   if (app.ClientRecord.UserTypeID >= 1000) {
							   imgBtnClear.setVisibility(View.VISIBLE);
							   btnChatSettings.setVisibility(View.VISIBLE);
							   btnRec.setVisibility(View.VISIBLE);
							   btnPolling.setVisibility(View.VISIBLE);
						   } else {
							    btnChatSettings.setVisibility(View.GONE);
							    imgBtnClear.setVisibility(View.INVISIBLE);
							    btnRec.setVisibility(View.GONE);
							    btnPolling.setVisibility(View.GONE);
						   }
						   
						   
						   if (currentCanvas != null) {
							   // Read-only boards are forced back to browse mode, so no drawing
							   // tool stays active.
							   currentCanvas.setReadOnly(app.Mode == 1|| !app.dm.BoardAllowed);
							   if (currentCanvas.isReadOnly()) currentCanvas.setCanvasMode(AptConst.tmBrowse);
						   }
						   
						   if ((app.Mode == 1) || !app.dm.BoardAllowed) {
								btnWbToggleMarkup.setVisibility(View.GONE);
								btnWbAddBoard.setVisibility(View.GONE);
								hideNewBoardToolBox();
								btnWbRemoveBoard.setVisibility(View.GONE);								
								btnWbRotate.setVisibility(View.GONE);
								btnWbDrawingTools.setVisibility(View.GONE);
								hideWBToolBox();
								btnWBSettings.setVisibility(View.GONE);
							}
						   
						    if ((app.Mode == 0) && 
						    	(app.dm.BoardAllowed) && 
						    	(app.ClientRecord.UserTypeID >= 1000)) {
									btnWbToggleMarkup.setVisibility(View.VISIBLE);
									btnWbAddBoard.setVisibility(View.VISIBLE);
									btnWbRemoveBoard.setVisibility(View.VISIBLE);								
									btnWbRotate.setVisibility(View.VISIBLE);
									btnWbDrawingTools.setVisibility(View.VISIBLE);
									btnWBSettings.setVisibility(View.VISIBLE);
							}
						    
						    if ((app.Mode == 0) && 
							    	(app.dm.BoardAllowed) && 
							    	(app.ClientRecord.UserTypeID == 0)) {
						    		btnWbToggleMarkup.setVisibility(View.GONE);
									btnWbAddBoard.setVisibility(View.GONE);
									btnWbRemoveBoard.setVisibility(View.GONE);								
									btnWbRotate.setVisibility(View.GONE);
									btnWbDrawingTools.setVisibility(View.VISIBLE);
									btnWBSettings.setVisibility(View.GONE);
							}
						    
						   btnMyCam.setEnabled(app.dm.VideoAllowed);
						   
						   if (app.dm.VideoAllowed && app.Mode == 0){
						   btnMyCam.setVisibility(View.VISIBLE);
						   } else {
						   btnMyCam.setVisibility(View.GONE);
						   }
						   
						   if (app.ClientRecord.UserTypeID == 0 || !app.roomHeader.AllowRecordings) {
							   btnRec.setVisibility(View.GONE);
						   }
						   
						   if (app.Mode == 1) {
							   btnRec.setVisibility(View.GONE);
							   wbNavBar.setVisibility(View.GONE);
							   btnPolling.setVisibility(View.GONE);
						   }
						   
						   if (app.Mode == 0) {
							   
							   if (app.ClientRecord.UserTypeID > 0) {
								   wbNavBar.setVisibility(View.VISIBLE);
								   btnPolling.setVisibility(View.VISIBLE);
							   } else {
								   wbNavBar.setVisibility(View.GONE);
								   btnPolling.setVisibility(View.GONE);
							   }
						   }
	     }});
 
	}
	
	 /**
	  * The message is added on the UI thread, while the unread count changes on the calling
	  * thread. A message counts as unread only while the chat view is not shown, and _setView
	  * resets the count.
	  */
	 public void addChatMessage(final TTextMessage txt){
		 runOnUiThread(new Runnable(){
				public void run(){
					textChatAdapter.add(txt);
					}});
		 if(CurrentViewID!=constants.view_UsersAndChat) newMessagesCount++;
		 RefreshTextChat();
		 UpdateNewMessageIndicator();
	}
	
	 /**
	  * Same as addChatMessage, but for notes. A note counts as unread only away from the notes
	  * view.
	  */
	 public void addSessionNote(final TTextMessage txt){
		 runOnUiThread(new Runnable(){
				public void run(){
					sessionNotesAdapter.add(txt);
					}});
		 if(CurrentViewID!=constants.view_SessionNotes) newNotesCount++;
		 RefreshTextChat();
		 UpdateNewNoteIndicator();
		 
		 }
	 
	/**
	 * Shows the unread badge only away from the notes view. Counts above 99 use 8sp text instead
	 * of 10sp, so 120 is drawn smaller than 99.
	 */
	private void UpdateNewNoteIndicator() {

		runOnUiThread(new Runnable() {
			public void run() {
				if (newNotesCount > 0) {					
					if (CurrentViewID != constants.view_SessionNotes) {
						Animation flashAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.message_circle_emerge);
						lblNewNotesCount.setVisibility(View.VISIBLE);
						if (newNotesCount > 99) {
							lblNewNotesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
						} else {
							lblNewNotesCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
						}
						lblNewNotesCount.setText("" + newNotesCount);
						lblNewNotesCount.startAnimation(flashAnimation);
					}
				} 
			}
		});
	}
	 
	 /**
	  * Same badge logic as the notes indicator, for chat messages outside the users-and-chat view.
	  */
	 private void UpdateNewMessageIndicator() {
			
			runOnUiThread(new Runnable() {
				public void run() {
					if (newMessagesCount > 0) {					
						if (CurrentViewID != constants.view_UsersAndChat) {
							Animation flashAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.message_circle_emerge);
							lblNewMsgCount.setVisibility(View.VISIBLE);
							if (newMessagesCount > 99) {
								lblNewMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
							} else {
								lblNewMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
							}
							lblNewMsgCount.setText("" + newMessagesCount);
							lblNewMsgCount.startAnimation(flashAnimation);
						}
					} 
				}
			});
	}
	
	 /**
	  * Refreshes the hand, positive and negative badges from the user list. Each badge flashes
	  * when its count is above zero and hides at zero, with the same 99 threshold for the smaller
	  * text.
	  */
	 public void Safe_UpdateMotionCounters(){
		 runOnUiThread(new Runnable(){public void run(){
			 int count = app.dm.userList.getHandsCount();
			 if (count > 0) {
				 Animation flashAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.message_circle_emerge);
				 lblHandsCount.setVisibility(View.VISIBLE);
				 if (count > 99) {
						lblHandsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					} else {
						lblHandsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					}
				 
				 lblHandsCount.setText("" + count);
				 lblHandsCount.startAnimation(flashAnimation);
			 } else {
				 lblHandsCount.setVisibility(View.INVISIBLE);
			 }
			 
			 count = app.dm.userList.getPositiveCount();
			 if (count > 0) {
				 Animation flashAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.message_circle_emerge);
				 lblPositiveCount.setVisibility(View.VISIBLE);
				 if (count > 99) {
						lblPositiveCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					} else {
						lblPositiveCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					}
				 
				 lblPositiveCount.setText("" + count);
				 lblPositiveCount.startAnimation(flashAnimation);
			 } else {
				 lblPositiveCount.setVisibility(View.INVISIBLE);
			 }
			 
			 count = app.dm.userList.getNegativeCount();
			 if (count > 0) {
				 Animation flashAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.message_circle_emerge);
				 lblNegativeCount.setVisibility(View.VISIBLE);
				 if (count > 99) {
						lblNegativeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					} else {
						lblNegativeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					}
				 
				 lblNegativeCount.setText("" + count);
				 lblNegativeCount.startAnimation(flashAnimation);
			 } else {
				 lblNegativeCount.setVisibility(View.INVISIBLE);
			 }
		 }});	
	}

	 /**
	  * Unknown users are ignored. user is passed through to setMotionStatus unchanged.
	  */
	 public void Safe_UpdateMotionStatus(int userID,final int status,final boolean user){
		final TUserItem item=app.dm.userList.itemByUid(userID);
		if(item!=null) runOnUiThread(new Runnable(){
			public void run(){
				app.dm.userList.setMotionStatus(item, status, user);
				userListAdapter.notifyDataSetChanged();
					}});
		}
	
	 public void ClearMotions(){
		 runOnUiThread(new Runnable(){
				public void run(){
					app.dm.userList.ClearMotions();
					userListAdapter.notifyDataSetChanged();
					}});
		 }

	 /**
	  * Acts only for this client. A type of 1000 or more grants board and voice. App share and
	  * video also require the room header to allow them. Any lower type removes all four. The
	  * controls are then recomputed.
	  */
	 public void ToggleModeratorStatus(int userID,int newstatus){
		 if(userID==app.ClientRecord.UID){
				app.dm.BoardAllowed=newstatus>=1000;
				app.dm.VoiceAllowed=newstatus>=1000;  
				app.ClientRecord.UserTypeID=newstatus;
				app.dm.AppShareAllowed = (newstatus >= 1000) && (app.roomHeader.AllowAppShare);
				app.dm.VideoAllowed = (newstatus >= 1000) && (app.roomHeader.AllowVideo);
				Safe_UpdateControls();								
		  }
	 } 
	
	 /**
	  * Type 0 forbids the microphone unless the user is speaking right now. Types 1000 and above
	  * grant it unless speaking. Types 1 to 999 change only UserTypeId.
	  */
	 public void setAccountType(int userID,final int accountType){
		 final TUserItem item=app.dm.userList.itemByUid(userID);
		 if(item==null) return;
		 runOnUiThread(new Runnable(){
				public void run(){
					item.UserTypeId=accountType;
					
					if(accountType==0){ 
						item.VoiceAllowed=false;
						if((item.getStatusPack().Mike_Status!=constants.msSpeaking)){ 				
							item.getStatusPack().Mike_Status=constants.msForbidden;
						}
					}
					
					if(accountType>=1000)
					{
						item.VoiceAllowed=true;
						if((item.getStatusPack().Mike_Status!=constants.msSpeaking)){
							item.getStatusPack().Mike_Status=constants.msGranted; 
						}
					}
					userListAdapter.notifyDataSetChanged();}});
		 }
	 
	 public void setOnlineStatus(int userID,final int lcStatus){
		 final TUserItem item=app.dm.userList.itemByUid(userID);
		 if(item!=null) runOnUiThread(new Runnable(){
				public void run(){
					item.OnlineStatus=lcStatus;
					userListAdapter.notifyDataSetChanged();}});
		 	
	 }
	 
	 /**
	  * Reconnection is disabled before disconnecting, so the dropped socket is not retried. The
	  * dialog offers only an exit button. If it cannot be shown, a toast and finish take its
	  * place.
	  */
	 public void Safe_NotifyDualUser(){
		 allowReconnection = false;
		 Disconnect();
		 runOnUiThread(new Runnable(){public void run(){
			 try{
			  AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			  builder.setMessage(R.string.msg_dualuser)
				  .setTitle(R.string.title_disconnected)
				  .setCancelable(false)
				  .setNegativeButton(getString(R.string.btnExit),
					new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog,int id) {
						 finish();
				   	
				   }
				  });
				  AlertDialog alert = builder.create();
				  alert.show();
			 }catch(Exception e){
				 Toast.makeText(MainActivity.this, getText(R.string.msg_dualuser),Toast.LENGTH_LONG).show(); 
				 finish();
			     }
		 }});
	 }
	 
		/**
		 * On a start command, status 0 or 42 counts as recording. Any other start status clears
		 * the state and shows the code. A stop always clears it.
		 */
		public void Safe_NotifyRecorder(final int cmdType,final int rstatus){
		 
			runOnUiThread(new Runnable(){public void run(){
				switch(cmdType){
					case Commands.cmd_StartRecorder: //start recording
									if(rstatus==0||rstatus==42){ //success					
										btnRec.setBackgroundResource(R.drawable.selected_button_bg);
										setRecording(true);
										Toast.makeText(MainActivity.this, R.string.msg_RecordertStarted,Toast.LENGTH_LONG).show();
									} else {
										
										setRecording(false);
										btnRec.setBackgroundResource(R.drawable.unselected_button_bg);
										
										Toast.makeText(MainActivity.this, String.format(getString( R.string.msg_RecordertFailed),rstatus),Toast.LENGTH_LONG).show();
									}
					break;
					
					case Commands.cmd_StopRecorder: //stop recording
							        setRecording(false);
									btnRec.setBackgroundResource(R.drawable.unselected_button_bg);									
									Toast.makeText(MainActivity.this, R.string.msg_RecorderStopped,Toast.LENGTH_LONG).show();
					break;
					
					
				}				
					
				}});
		 
		}
	 
	 /**
	  * msDefault resolves to granted or forbidden from VoiceAllowed, and any other status is
	  * stored as is. Granted or speaking sets VoiceAllowed, but no value ever clears it here.
	  */
	 public void updateVoiceAccess(int uid,final int accessType){
		 final TUserItem item=app.dm.userList.itemByUid(uid);
		 if(item==null) return;
		 runOnUiThread(new Runnable(){
				public void run(){
					if(item!=null){
						if(accessType==constants.msDefault){
							if(item.VoiceAllowed) item.getStatusPack().Mike_Status=constants.msGranted;
							else  item.getStatusPack().Mike_Status=constants.msForbidden;
						} else {
							item.getStatusPack().Mike_Status=accessType;										
							if((accessType==constants.msGranted)|(accessType==constants.msSpeaking)) item.VoiceAllowed=true;
						}
						
						
					userListAdapter.notifyDataSetChanged();}}});
		 }
	 
	 /**
	  * Runs ReconnectAudio on a new thread, for callers on the UI thread such as the permission
	  * handler.
	  */
	 public void ReconnectAudioInBackground() {
		 Thread thread = new Thread(new Runnable(){
		     @Override
		     public void run() {		          
		         ReconnectAudio();
		     }
		 });
		 
		 thread.start();		      
	 }
	 
	 /**
	  * Replaces any existing audio connector with a new one for the current codec. A non-zero
	  * InitAudio result shows a failure toast, and success goes on to the headset check.
	  */
	 public void ReconnectAudio() {
		 System.out.println("Starting the up audio engine");	 		 	
		 	int result=0;
		 	if (app.audioConnector != null) app.audioConnector.Disconnect();
		 	app.audioConnector = null;
			
			try {
				app.audioConnector = new AudioConnector(this, 5,app.dm.AudioCodecId);
				result=app.audioConnector.InitAudio();
			} catch (IOException ex) {
				Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
			}
					 
		 	if (result!=0){
		 		runOnUiThread(new Runnable(){public void run(){
					Toast.makeText(MainActivity.this, R.string.msg_audio_failed,Toast.LENGTH_LONG).show();}});
		 	} else {
		 	
		 		Safe_CheckAudioOutputDevice();
		 	}
	}
	 
	 
	 /**
	  * Suggests a headset when neither a wired headset nor Bluetooth SCO is active.
	  */
	 private void Safe_CheckAudioOutputDevice() {
		AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
		boolean result = !manager.isWiredHeadsetOn() && !manager.isBluetoothScoOn();

		if (result) {	
		
		runOnUiThread(new Runnable(){public void run(){
								Toast.makeText(MainActivity.this, R.string.msg_use_headset, Toast.LENGTH_LONG).show();
							}});
		
			
		}
		
	}

	public void setGreenTick(final int userID,final boolean value){
		 final TUserItem item=app.dm.userList.itemByUid(userID);
		 if(item!=null) runOnUiThread(new Runnable(){
				public void run(){
					item.TickVisible=value;
					userListAdapter.notifyDataSetChanged();}});
		 }
	
	/**
	 * An empty URL is ignored. Otherwise the page and address bar update on the UI thread, and
	 * SendContentDone acknowledges to the given userID.
	 */
	public void Safe_NavigateToURL(final String lcURL,boolean isTemporary,boolean inSilence,final int userID){
		if(lcURL.equals("")) return;
		
		runOnUiThread(new Runnable(){
				public void run(){
					wbView.loadUrl(lcURL);
					wbAddressBar.setText(lcURL);
					app.commandSender.SendContentDone(userID);
					}});
		
	}
	
	
	/**
	 * Use this from non-UI threads; _setView touches views directly.
	 */
	public void Safe_SetView(final int lcBV){
		runOnUiThread(new Runnable(){public void run(){
			_setView(lcBV);}});
	}
	
	public void Safe_Message(final String msg){
		runOnUiThread(new RunnableToast(this,msg, defToastDur,Color.DKGRAY));
	}
	
	public void setChatStatus(int chatstatus){
		app.dm.ChatStatus=chatstatus;
		updateNotesAndChat();
	}
	
	public void setNotesStatus(int notestatus){		
		app.dm.NotesStatus=notestatus;
		updateNotesAndChat();
	}
	
	/**
	 * The input box follows the list being shown. For notes it is visible only when NotesStatus is
	 * 0. For chat it is visible when ChatStatus is 0 or 1, and status 3, which the "disable all"
	 * menu sends, hides it. Playback always hides it.
	 */
	public void updateNotesAndChat(){
		runOnUiThread(new Runnable(){public void run(){				 
			if(lvTextChat.getAdapter()==sessionNotesAdapter)
				if(app.dm.NotesStatus==0) eMsg.setVisibility(View.VISIBLE);
				else eMsg.setVisibility(View.GONE);
			else
				if(app.dm.ChatStatus==0||app.dm.ChatStatus==1) eMsg.setVisibility(View.VISIBLE);
				else eMsg.setVisibility(View.GONE);	
			
			if (app.Mode == 1) {
				eMsg.setVisibility(View.GONE);
			}
		}});
	}
	
	
	public void ProcessTokenError(final int errorCode) {
		allowReconnection = false;
		
		Tools.showAlert(MainActivity.this, R.string.msgInvalidToken, R.string.title_disconnected, R.string.btnExit, true);
	}
	
	public void ClearLocalChatLog() {
		runOnUiThread(new Runnable(){
			public void run(){
				textChatAdapter.clear();
				textChatAdapter.notifyDataSetChanged();
			}});
	}
	
	/**
	 * Reconnection is turned off before the room switch, so losing the connection after this point
	 * is not retried.
	 */
	public void joinBORoom(int boRoomID) {
		
		app.dm.BORoomID = boRoomID;
		allowReconnection = false;
		app.commandSender.SendJoinVirtualRoom(boRoomID);
	}
	
	/**
	 * true marks the user as broadcasting and false as granted. Toasts appear only for other
	 * users, never for this client.
	 */
	public void Safe_SetVideoStatus(int userID, final boolean status) {
		final TUserItem item=app.dm.userList.itemByUid(userID);
		if(item!=null) runOnUiThread(new Runnable(){
			public void run(){ 
				if (status) { 
					item.getStatusPack().Video_Status = constants.camBroadcasting;
				} else {
					item.getStatusPack().Video_Status = constants.camGranted;
				}
					
				userListAdapter.notifyDataSetChanged();
					if( status && item.UID != app.ClientRecord.UID) Toast.makeText(MainActivity.this, String.format(getString( R.string.msg_userstarted_video),item.FullName),Toast.LENGTH_LONG).show();					 
					if(!status && item.UID != app.ClientRecord.UID) Toast.makeText(MainActivity.this, String.format(getString( R.string.msg_video_from_user_ended),item.FullName),Toast.LENGTH_LONG).show();
				}}); 
	}
	
	/**
	 * Resolves the status the same way as updateVoiceAccess. For this client the speak button
	 * shows the active icon only while speaking.
	 */
	public void Safe_SetMikeStatus(final int userID,final int status){
		 final TUserItem item=app.dm.userList.itemByUid(userID);
		 if(item==null) return;
		 runOnUiThread(new Runnable(){
				public void run(){
					if(status==constants.msDefault){
						if(item.VoiceAllowed) item.getStatusPack().Mike_Status=constants.msGranted;
						else  item.getStatusPack().Mike_Status=constants.msForbidden;
					} else {
						item.getStatusPack().Mike_Status=status;										
						if((status==constants.msGranted)|(status==constants.msSpeaking)) item.VoiceAllowed=true;
					}
				userListAdapter.notifyDataSetChanged();}});
		
		if (userID == app.dm.UID) {
			if (status == constants.msSpeaking) {		
				this.runOnUiThread(new Runnable(){public void run(){btnSpeak.setBackgroundResource(R.drawable.a_micon_64);}});
			} else {this.runOnUiThread(new Runnable(){public void run(){btnSpeak.setBackgroundResource(R.drawable.a_mic_64);}});}
		}
		 
		}
	
	public void SetAppshareStatus(int userID,final int status){
		 final TUserItem item=app.dm.userList.itemByUid(userID);
		 if(item!=null) runOnUiThread(new Runnable(){
				public void run(){
					item.getStatusPack().AppShareStatus=status;
					userListAdapter.notifyDataSetChanged();}});
		 	
	 }
	
	/**
	 * assView must exist. The status is stored before the toast is posted.
	 */
	public void SetRemoteControlStatus(final int status){
		assView.ControlStatus=status;
		runOnUiThread(new RunnableToast(this,getString(R.string.msg_appscontrol_on), defToastDur,Color.DKGRAY));
	}
	
	/**
	 * Live mode asks the server for the board, while playback reads it from a file in the temp
	 * folder.
	 */
	public void switchToBoard(int boardIndex){
		if(app.Mode == 0) app.commandSender.SendLoadSingleBoard(boardIndex);
		if(app.Mode == 1) showBoardFromFile(boardIndex);
	}
	
	/**
	 * Board 3, for example, is read from wb-3.wbf. A missing file is only logged and the current
	 * board stays. The stream is closed on success and again in finally, which covers failures
	 * partway through.
	 */
	private void showBoardFromFile(int boardIndex) {
		String name = "wb-" + boardIndex + ".wbf";
		File fw = new File(DataModule.getAppTempFolder(this), name);
		if (fw.exists() == false) {
			System.out.println("Whitebaord not found in storage file name:" + fw.getAbsolutePath());
			return;
		}
		
		 InputStream in = null;
		try {
			in = new FileInputStream(fw);
			 LEDataInputStream input = new LEDataInputStream(in);			    
			 Rect r = getWBRect();
			 TActivePaintBox canvas = new TActivePaintBox(MainActivity.this, input,false,this.StoredScaleType,r);
		     canvas.setPaintBoxListener(MainActivity.this);
		     input.close();
		     in.close();
		     input = null; in = null;
		     
		     Safe_DisplayWhiteBoard(canvas);
		     
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
	}
	
	public void updateWBSize() {
		if (currentCanvas == null) return;
		
		Rect r = getWBRect();
		currentCanvas.setLayoutParams(new FrameLayout.LayoutParams(r.width(), r.height()));
		currentCanvas.invalidate();
	}
	
	/**
	 * Swaps in a new board. The old view is removed, the stored tool settings and listener are
	 * applied, and the view is added through addView(View,int,int) with size 0x0, then resized to
	 * the holder. Being added last, it covers the toolbox, which is raised again if visible.
	 */
	public void Safe_DisplayWhiteBoard(final TActivePaintBox canvas){
		runOnUiThread(new Runnable(){
			public void run(){
				if(currentCanvas!=null) {
					flWBHolder.removeView(currentCanvas);
				}
				
				currentCanvas=canvas;
				currentCanvas.setNewShape(storedShapeType);
				currentCanvas.setCanvasMode(storedCanvasMode);
				currentCanvas.setNewShapeFillColor(storedShapeFillColor);
				currentCanvas.setNewShapeOutlineColor(storedShapeOutlineColor);
				currentCanvas.setNewShapeOutlineWidth(storedShapeOutlineWidth);
				currentCanvas.setNewShapeHighlighterWidth(storedShapeHighlighterWidth);
				currentCanvas.setNewShapeFontColor(storedShapeFontColor);
				currentCanvas.setNewShapeFontSize(storedShapeTextSize);
				currentCanvas.setPaintBoxListener(MainActivity.this);
				
				flWBHolder.addView(currentCanvas, 0, 0);
				
				Rect r = getWBRect();
				currentCanvas.setLayoutParams(new FrameLayout.LayoutParams(r.width(), r.height()));
				
				
				lbWBTitle.setText(currentCanvas.Title+" ("+ currentCanvas.Index+")");
				// The board is read-only unless this client has board access or an account type of
				// 1000 or more.
				currentCanvas.setReadOnly(!app.dm.BoardAllowed&&app.ClientRecord.UserTypeID<1000);
				currentCanvas.invalidate();
				wbLoadProgress.setVisibility(View.GONE);
				if (wbToolBox != null && wbToolBox.getVisibility() == View.VISIBLE) wbToolBox.bringToFront();
				hideNewBoardToolBox();
				
			}});
	}

	
	public void ClearUsers(){
		runOnUiThread(new Runnable(){
			public void run(){
				app.dm.userList.clear();
				userListAdapter.notifyDataSetChanged();
				}});
	}
	
	public void Safe_UpdateHandNumbers(){
		runOnUiThread(new Runnable(){
			public void run(){
				app.dm.userList.UpdateHandNumbers();		
				}});	
	}

	/**
	 * If this client is speaking when its own permission changes, its voice is released and the
	 * toggle unchecked, whatever the new value.
	 */
	public void SetVoiceAllowed(final boolean voiceAllowed,final int UID){
		runOnUiThread(new Runnable(){
			public void run(){
				if(UID==app.dm.UID) if(btnSpeak.isChecked()){
					app.commandSender.SendReleaseVoice();					
					btnSpeak.setChecked(false);
				}
				TUserItem item=app.dm.userList.itemByUid(UID);
				if(item==null) return;
				item.VoiceAllowed=voiceAllowed;
				}});
		  }
	
	/**
	 * Unknown users are ignored. Only the listed item's flag changes, and the list is not redrawn
	 * here.
	 */
	public void Safe_SetBoardAllowed(final boolean allow,final int uid){
		runOnUiThread(new Runnable(){
			public void run(){
				TUserItem item=app.dm.userList.itemByUid(uid);
				if(item==null) return;
				item.BoardAllowed=allow;				
				}});
		
	}
	
	/**
	 * Registers for call-state changes. stopCallListener, called from onDestroy, unregisters the
	 * same listener.
	 */
	public void startCallListener() {
		phoneStateListener = new PhoneCallListener(this);
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void stopCallListener() {
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			if (telephonyManager != null) {			
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		} catch(Exception x) {
			System.out.println(x.getMessage());
		}
	}
	
	/**
	 * Mutes or unmutes the voice-call and music streams together.
	 */
	public void Mute(final boolean mute) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, mute);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	}
	
	/**
	 * Both branches post to the UI thread, so any thread may call this. Hiding the wait layout
	 * also restores the main layout from its reconnect state.
	 */
	public void showWait(boolean show) {
		if (show) {
			runOnUiThread(new Runnable(){public void run(){
				waitLayout.setVisibility(View.VISIBLE);
				mainLayout.setVisibility(View.INVISIBLE);
			}});
		} else {
			runOnUiThread(new Runnable(){public void run(){
				waitLayout.setVisibility(View.INVISIBLE);
				mainLayout.setVisibility(View.VISIBLE);
				mainLayout.setAlpha(1f);
				mainLayout.setEnabled(true);
				pnlReconnect.setVisibility(View.GONE);
			}});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Live mode keeps the default handling. In playback a finger lift toggles the slider
		// between 40 and 6 pixels high and consumes the event.
		if (app.Mode == 0) return super.onTouchEvent(event);
		
		// tapping in playback mode toggles the slider size
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (slider.isMinimized()) {
				FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 40);
				clp.gravity = Gravity.BOTTOM;
				slider.setLayoutParams(clp);
				slider.setMinimized(false);
			} else {
				FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 6);
				clp.gravity = Gravity.BOTTOM;
				slider.setLayoutParams(clp);
				slider.setMinimized(true);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Each motion button toggles. If this client's status already shows that motion, motionNone is
	 * sent to clear it, otherwise the motion is sent. Nothing happens in playback or before this
	 * client appears in the list.
	 */
	private class ImageButtonOnClickListener implements OnClickListener{
		private int motion;

		/***************************************************************************/
		
		public ImageButtonOnClickListener(int motion) {
			this.motion=motion;
		}
		@Override
		public void onClick(View v) {
			if(app.Mode == 1) return;
			TUserItem me=app.dm.getMe();
			if(me==null) return;
			
			switch (motion) {
			case constants.motionClap: //clap
					if(me.getStatusPack().Clap())
						app.commandSender.SendUserMotion(constants.motionNone);
					else
						app.commandSender.SendUserMotion(constants.motionClap);
					
			break;
					
			case constants.motionHand: //hand
				if(me.getStatusPack().Hand())
					app.commandSender.SendUserMotion(constants.motionNone);
				else
					app.commandSender.SendUserMotion(constants.motionHand);
			break;
			
			case constants.motionNo: //no
				if(me.getStatusPack().No())
					app.commandSender.SendUserMotion(constants.motionNone);
				else
					app.commandSender.SendUserMotion(constants.motionNo);
			break;
			
				case constants.motionSmile: //smile
				if(me.getStatusPack().Smile())
					app.commandSender.SendUserMotion(constants.motionNone);
				else
					app.commandSender.SendUserMotion(constants.motionSmile);
			break;
				
			case constants.motionYes: //yes
					if(me.getStatusPack().Yes())
						app.commandSender.SendUserMotion(constants.motionNone);
					else
						app.commandSender.SendUserMotion(constants.motionYes);
				break;
			}
		}}
	
	/**
	 * Holder size in pixels. It is 0x0 until the holder has been laid out.
	 */
	public synchronized Rect getWBRect() {
		return new Rect(0, 0, flWBHolder.getWidth(), flWBHolder.getHeight());
	}
	
	/**
	 * Must run on the UI thread; Safe_SetView posts it from other threads. It shows one container,
	 * marks the matching toolbar button and records CurrentViewID, so the unread counters know
	 * what is on screen. The chat and notes cases reset their counters and scroll to the newest
	 * entry.
	 */
	public void _setView(int viewIndex){ 
		CurrentViewID = viewIndex;
		
		switch (viewIndex) {
		case constants.view_Whiteboard:
			flUserList.setVisibility(View.INVISIBLE);
			flAppShareView.setVisibility(View.INVISIBLE);
			flBrowser.setVisibility(View.INVISIBLE);
			flWB.setVisibility(View.VISIBLE);
			
			Toast.makeText(MainActivity.this, getString(R.string.msg_whiteboard), Toast.LENGTH_SHORT).show();
			btnWB.setBackgroundResource(R.drawable.selected_button_bg);
			btnUserList.setBackgroundResource(R.drawable.unselected_button_bg);
			btnBrowser.setBackgroundResource(R.drawable.unselected_button_bg);
			btnAppShare.setBackgroundResource(R.drawable.unselected_button_bg);
			embeddedTextChat.setAdapter(textChatAdapter);
			embeddedTextChat.setSelection(textChatAdapter.getCount() - 1);
			break;
			
		case constants.view_WebBrowser:
			flWB.setVisibility(View.INVISIBLE);
			flAppShareView.setVisibility(View.INVISIBLE);
			flBrowser.setVisibility(View.VISIBLE);
			flUserList.setVisibility(View.INVISIBLE);
			Toast.makeText(MainActivity.this, R.string.msg_webbrowser, Toast.LENGTH_SHORT).show();
			btnWB.setBackgroundResource(R.drawable.unselected_button_bg);
			btnUserList.setBackgroundResource(R.drawable.unselected_button_bg);
			btnBrowser.setBackgroundResource(R.drawable.selected_button_bg);
			btnAppShare.setBackgroundResource(R.drawable.unselected_button_bg);
			break;		
		case constants.view_AppShare:
			flUserList.setVisibility(View.INVISIBLE);
			flWB.setVisibility(View.INVISIBLE);
			flBrowser.setVisibility(View.INVISIBLE);
			flAppShareView.setVisibility(View.VISIBLE);
			Toast.makeText(MainActivity.this, R.string.msg_sharedScreen, Toast.LENGTH_SHORT).show();
			btnWB.setBackgroundResource(R.drawable.unselected_button_bg);
			btnUserList.setBackgroundResource(R.drawable.unselected_button_bg);
			btnBrowser.setBackgroundResource(R.drawable.unselected_button_bg);
			btnAppShare.setBackgroundResource(R.drawable.selected_button_bg);
			
			break;				
		case constants.view_UsersAndChat:
			flWB.setVisibility(View.INVISIBLE);
			flAppShareView.setVisibility(View.INVISIBLE);
			flBrowser.setVisibility(View.INVISIBLE);
			flUserList.setVisibility(View.VISIBLE);
			
			lvTextChat.setAdapter(textChatAdapter);
			updateNotesAndChat();
			
			newMessagesCount = 0;
			lblNewMsgCount.setVisibility(View.INVISIBLE);
			
			lvTextChat.setSelection(textChatAdapter.getCount() - 1);
			Toast.makeText(MainActivity.this, getString(R.string.msg_users_and_chat), Toast.LENGTH_SHORT).show();
			
			btnWB.setBackgroundResource(R.drawable.unselected_button_bg);
			btnUserList.setBackgroundResource(R.drawable.selected_button_bg);
			btnBrowser.setBackgroundResource(R.drawable.unselected_button_bg);
			btnAppShare.setBackgroundResource(R.drawable.unselected_button_bg);
			btnChatSetChat.setBackgroundResource(R.drawable.selected_button_bg);
			btnChatSetNotes.setBackgroundResource(R.drawable.unselected_button_bg);
			break;
			
				
		// Notes reuse the users-and-chat container with the notes adapter swapped into lvTextChat.
		// The main toolbar buttons keep their previous highlight.
		case constants.view_SessionNotes:
			flUserList.setVisibility(View.VISIBLE);
			flWB.setVisibility(View.INVISIBLE);
			flBrowser.setVisibility(View.INVISIBLE);
			flAppShareView.setVisibility(View.INVISIBLE);
			lvTextChat.setAdapter(sessionNotesAdapter);
			updateNotesAndChat();
			
			newNotesCount = 0;
			lblNewNotesCount.setVisibility(View.INVISIBLE);
			
			lvTextChat.setSelection(sessionNotesAdapter.getCount() - 1);
			Toast.makeText(MainActivity.this, getString(R.string.msg_users_and_chat), Toast.LENGTH_SHORT).show();
			btnChatSetChat.setBackgroundResource(R.drawable.unselected_button_bg);
			btnChatSetNotes.setBackgroundResource(R.drawable.selected_button_bg);
			break;
		}
	}
	
	/**
	 * Type 0 accounts get the reduced menu. Tapping this client's own row does nothing.
	 */
	private class UserListItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (app.Mode == 1) return;
			int menuRes = R.layout.userlist_popup_menu_teacher;
			if (app.ClientRecord.UserTypeID == 0) menuRes = R.layout.userlist_popup_menu_student;
			
			TUserItem item = userListAdapter.getItem(position);
			if (item == null) return;
			if (item.UID == app.ClientRecord.UID) return;
			
			PopupMenu popupMenu = new PopupMenu(MainActivity.this, view, Gravity.RIGHT);
			popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
	        popupMenu.setOnMenuItemClickListener(new UserItemPopUpListener(item));
	        popupMenu.show();
		}
	}
	
	/**
	 * Chat permission values sent are 0 to enable all, 1 to disable private texts and 3 to disable
	 * all. Notes use 0 and 1. These are the values updateNotesAndChat tests.
	 */
	private class TextChatMenuListener implements OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()) {
			case R.id.pmTextChat_Teacher_ClearTexts:
				app.commandSender._SendSimpleCommand(Commands.cmd_ClearChatLog);
				break;
			case R.id.pmTextChat_Teacher_Disable_All_Texts:
				app.commandSender.SendSetChatPermissions(3);
				break;
			case R.id.pmTextChat_Teachers_Disable_Notes:
				app.commandSender.SendSetNotesPermissions(1);
				break;
			case R.id.pmTextChat_Teachers_Disable_PrivateTexts:
				app.commandSender.SendSetChatPermissions(1);
				break;
			case R.id.pmTextChat_Teachers_Enable_All_Texts:
				app.commandSender.SendSetChatPermissions(0);
				break;
			case R.id.pmTextChat_Teachers_Enable_Notes:
				app.commandSender.SendSetNotesPermissions(0);
				break;
			case R.id.pmTextChat_Teachers_MicsAllowed:
				setMicrophonesToAll(true);
				break;
			case R.id.pmTextChat_Teachers_MicsDisabled:
				setMicrophonesToAll(false);
				break;
			}
			return false;
		}
	}
	
	
	private class WhiteBoardMenuListener implements OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()) {
			case R.id.pmWB_RemoveControlAll:
				setWhiteboardToAll(false);
				break;
			case R.id.pmWB_GiveControlAll:
				setWhiteboardToAll(true);
				break;
			case R.id.pmWB_Presentations:
				showPresentationLibrary();
				break;
			case R.id.pmWB_RemoveMarkup:
				if (app.ClientRecord.UserTypeID == 0) return false;
				if (currentCanvas == null) return false;
				SyviriaDialogs.ShowYesNoDialog(getString(R.string.msg_confirm), getString(R.string.msg_confirm_markup), MainActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
								if (currentCanvas != null && app.commandSender != null) {
									currentCanvas.ClearMarkup(false);
									app.commandSender.SendClearBoard(currentCanvas.Index, TActivePaintBox.ClearType_EraseMarkup);
								}
						}
					}
				});
				break;
			// Index -1 removes every board. removeWBFromList treats -1 the same way, keeping only
			// board 1.
			case R.id.pmWB_RemoveAllWhiteboards:
				SyviriaDialogs.ShowYesNoDialog(getString(R.string.msg_RemoveAllWhiteboards), getString(R.string.msg_RemoveAllWhiteboards_desc), MainActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							if (currentCanvas != null && app.commandSender != null) {
								currentCanvas.ClearMarkup(false);
								app.commandSender.SendRemoveBoard(-1, 1);
							}
						}
					}
				});
				break;
			case R.id.pmWB_ToggleView:
				if (embeddedTextChat.getVisibility() == View.GONE) {
					embeddedTextChat.setVisibility(View.VISIBLE);
				} else {
					embeddedTextChat.setVisibility(View.GONE);
				}
				break;
			}
			return false;
		}
	}
	
	/**
	 * Holds the user whose row was tapped. Actions aimed at this client are refused with a toast.
	 */
	private class UserItemPopUpListener implements OnMenuItemClickListener {
		TUserItem user;
		public UserItemPopUpListener(TUserItem user) {
			super();
			this.user = user;
		}
		@Override
	    public boolean onMenuItemClick(MenuItem item) {
			if (user.UID == app.ClientRecord.UID) {
				Toast.makeText(MainActivity.this, getString(R.string.msg_cannot_do_thin_on_you), Toast.LENGTH_SHORT).show();
				return false;
			}
			switch(item.getItemId()) {
			case R.id.pmUserList_SendPrivateMessage: {
				if (app.Mode == 1) return false; 
				// Type 0 accounts can send private messages only while chat status is 0.
				if (app.dm.ChatStatus != 0 && app.ClientRecord.UserTypeID == 0) {
					Toast.makeText(MainActivity.this, R.string.msg_PrivateChatDisabled, Toast.LENGTH_LONG).show();
					return false;
				}
				final EditText input = new EditText(MainActivity.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					SyviriaDialogs.ShowInputTextDialog(getString(R.string.title_AddText), MainActivity.this, input, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						if (position == DialogInterface.BUTTON_POSITIVE) {
							app.commandSender.SendNewTextChatMessage(input.getText().toString(), user.UID,constants.msgTypePrivate);						 
						}
					}
				});
				break;
			}
			case R.id.pmUserList_SendPrivateNote: {
				if (app.Mode == 1) return false; 
				if (app.dm.NotesStatus != 0 && app.ClientRecord.UserTypeID == 0) {
					Toast.makeText(MainActivity.this, R.string.msg_PrivateNotesDisabled, Toast.LENGTH_LONG).show();
					return false;
				}
				
				final EditText input = new EditText(MainActivity.this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				SyviriaDialogs.ShowInputTextDialog(getString(R.string.title_AddText), MainActivity.this, input, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						if (position == DialogInterface.BUTTON_POSITIVE) {
							app.commandSender.SendNewTextChatMessage(input.getText().toString(), user.UID,constants.msgTypeNote);						 
						}
					}
				});
				break;
			}
			case R.id.pmUserList_RemoveFromSession: {
				if (user.UID == app.ClientRecord.UID) {
					Toast.makeText(MainActivity.this, R.string.msg_CannotDoThisOnYourself, Toast.LENGTH_LONG).show();
					return false;
				}
				final EditText input = new EditText(MainActivity.this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				SyviriaDialogs.ShowInputTextDialog(getString(R.string.msg_KickReason), MainActivity.this, input, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						if (position == DialogInterface.BUTTON_POSITIVE) {
							app.commandSender.SendKickUser(user.UID, input.getText().toString());						 
						}
					}
				});
				break;
			}
			case R.id.pmUserList_ToggelMicAccess:
				if (user.UID == app.ClientRecord.UID) {
					Toast.makeText(MainActivity.this, R.string.msg_CannotDoThisOnYourself, Toast.LENGTH_LONG).show();
					return false;
				}
				app.commandSender.SendToggleMicPermissionsOfUser(user.UID, !user.VoiceAllowed);
				break;
			case R.id.pmUserList_ToggelWhiteboard:
				if (user.UID == app.ClientRecord.UID) {
					Toast.makeText(MainActivity.this, R.string.msg_CannotDoThisOnYourself, Toast.LENGTH_LONG).show();
					return false;
				}
				app.commandSender.SendToggleBoardPermissionsOfUser(user.UID, !user.BoardAllowed);
				break;
			case R.id.pmUserList_ToggelRemoteScreen:
				// Sends true when the user's AppShareStatus is anything other than appsNone.
				boolean enable = (user.getStatusPack().AppShareStatus != constants.appsNone);
				app.commandSender.SendForceAppShare(user.UID, enable);
				Toast.makeText(MainActivity.this, String.format(getString( R.string.msg_remotescreensharing_send), user.FullName), Toast.LENGTH_LONG).show();
				break;
			case R.id.pmUserList_GetLiveVideo:
				if (app.Mode == 1) return false; 
				getVideoFromUser(user.UID);
				break;
			case R.id.pmUserList_ToggelModerator:
				if (user.UID == app.ClientRecord.UID) {
					Toast.makeText(MainActivity.this, R.string.msg_CannotDoThisOnYourself, Toast.LENGTH_LONG).show();
					return false;
				}
				
				// Type 0 is promoted to 1000, and any other type is demoted to 0.
				if (user.UserTypeId == 0) {
					app.commandSender.SendToggleModeratorStatus(user.UID, 1000);
					
				} else {
					app.commandSender.SendToggleModeratorStatus(user.UID, 0);
				}
				
				break;
				
				
			}
	        return false;
	    }
	}
	
	/**
	 * Runs one connection attempt off the UI thread and clears the pending-reconnect flag when it
	 * returns. Only result 500 enters the retry loop through Safe_SetServerStatus. Other failures
	 * end with an alert.
	 */
	private class SyviriaConnector extends Thread {
		
		MainActivity activity;
		
		public SyviriaConnector(MainActivity a) {
			activity = a;
		}
		
		public void run() {			
			int result = ConnectToServer(false);
			activity._reconnectionPending = false;
			
			/* ERROR CODES
			 * 1: invalid credentials
			 * 21: invalid version
			 * 500: server unreachable
			 * 0: connected */
			if (result != 0) {
				switch (result) {
					case 1: Tools.showAlert(activity, R.string.msgInvalidUsernamePass, R.string.title_disconnected, R.string.btnClose, true);break;
					case 500: activity.Safe_SetServerStatus(3); break;
					case 21: Tools.showAlert(activity, R.string.msgVersionError, R.string.title_disconnected, R.string.btnClose, true);break;
					default: Tools.showAlert(activity, R.string.msgUnableToConnect, R.string.title_disconnected, R.string.btnClose, true); 					
				}							
			}			
		}
	}
	
	public void toggleVideoLayout(boolean flag) {
		
	}
	
	
	/**
	 * The chosen option's text is matched against poll_options_array and sent as a 1-based number,
	 * so a match at position 2 sends 3. Nothing is sent without a selection, with an empty option
	 * list, or when the text matches no entry.
	 */
	public void Safe_ShowPoll(final TPingPacket packet) {
		
		runOnUiThread(new Runnable(){
			public void run(){
				
			
		 // A one-element array, so the anonymous listeners can update the selection.
		 final int[] SelectedAnswer = {-1};
		
			pollDialog = new UserPollDialog(MainActivity.this, packet, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int index = -1;
					if (which != DialogInterface.BUTTON_POSITIVE) return;
					if (SelectedAnswer[0] == -1) return;
					if (pollDialog.optionsVector.size() == 0) return;
					String answer = pollDialog.optionsVector.elementAt(SelectedAnswer[0]).toString();
					String[] ansArray = getResources().getStringArray(R.array.poll_options_array);
					
					for (int i=0; i<ansArray.length; i++) {
						if (ansArray[i].equals(answer)) { 
							index = i; break;
						} else index = -1;
					}
				
					if (index > -1) app.commandSender.SendSendPollResult(packet.FromID, ++index);
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) { //Selected item
					SelectedAnswer[0] = which;
				}
			});
			
			pollDialog.show();
		
		}});
	}
	
	/**
	 * answerId is 1-based, matching Safe_ShowPoll, so 3 maps to response id 2. The adapter is
	 * created if no poll was started here, and the results panel is shown for every answer.
	 */
	public void Safe_ShowPollResult(final int userId, final int answerId) {
		final  PollResponse pollres = new PollResponse();
		
		runOnUiThread(new Runnable(){
			public void run(){
				TUserItem item = app.dm.userList.itemByUid(userId);
				if (item == null) return;
				pollres.userFullName = item.FullName;
				pollres.userId = userId;
				pollres.userReply = PollResponse.getResponseById(answerId - 1);
		
				if (pollResponseAdapter == null) pollResponseAdapter = new PollResponseAdapter(MainActivity.this, 
						R.layout.poll_result_item, app, MainActivity.this);
				pollResponseAdapter.add(pollres);
				pollResponseAdapter.notifyDataSetChanged();
				showPollResults();
		}});		
	}

	public void RequestForceContent(TFileInfo finfo,TUserItem author){
		
	}

	/**
	 * A board index already in the list is ignored, so a repeated announcement keeps the first
	 * title.
	 */
	public synchronized void addWBToList(final String pageName,final int boardID){
		
		if(getWBTitleObjectByIndex(boardID)!=null) return;
		WBArray.add(new WhiteboardTitle(boardID, pageName));
		
	}

	/**
	 * The list is rebuilt on each open. Item id and order are the board index, so entries appear
	 * sorted by index and a click activates that index.
	 */
	private synchronized void showWhiteboardList() {
		
		if (wbPopupMenu != null) {
			wbPopupMenu.getMenu().clear();
			wbPopupMenu = null;
		}
		
		wbPopupMenu = new PopupMenu(this, lbWBTitle, Gravity.LEFT);
		
		WhiteboardTitle title;
		for (int i = 0; i < WBArray.size(); i++) {
			title = WBArray.get(i);
			wbPopupMenu.getMenu().add(0, title.index, title.index, title.title  + " ("+ title.index+ ")");
		}
		
	    wbPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (app.ClientRecord.UserTypeID == 0) return false;
			if (app.Mode == 1) return false; 
			wbLoadProgress.setVisibility(View.VISIBLE);
			app.commandSender.SendSetActiveBoard(item.getItemId());
			return true;
		}});
		wbPopupMenu.show();
    }
	
	
	public synchronized String getWBTitleByIndex(int index){
        for(WhiteboardTitle wt: WBArray){
           if(wt.index==index) return wt.title;
        }
        return null;
	}
	
	/**
	 * Titles are compared after trimming. launchSlide uses this to reuse a board already made for
	 * a slide. Returns -1 when there is no match.
	 */
	public int boardIndexByPageName(String pageName){
	    for (WhiteboardTitle wt : WBArray) {
			if (wt.title.trim().equals(pageName.trim())) { 
				return wt.index;
			}
		}
	    
		return -1;
	}
	
	public boolean boardWithIndexExists(int index){
		String str=getWBTitleByIndex(index);
		return str!=null;
	}
	
	public WhiteboardTitle getWBTitleObjectByIndex(int index){	
	    for(WhiteboardTitle wt: WBArray){
           if(wt.index==index) return wt;
        }
	    return null;
	}
	
	/**
	 * Returns the index of the entry added last, which need not be the largest. The list must not
	 * be empty.
	 */
	public int getLastBoardIndex() {
		return WBArray.get(WBArray.size()-1).index;
	}
	
	/**
	 * -1 means all boards were removed, and only board 1's entry is kept.
	 */
	public synchronized void removeWBFromList(int index){
		if(index==-1){
			WhiteboardTitle bwt=getWBTitleObjectByIndex(1);
			WBArray.clear();
			WBArray.add(bwt);
			return;
		}
		WhiteboardTitle wtr=getWBTitleObjectByIndex(index);
		if(wtr==null) return;
		WBArray.remove(wtr);
	}

	//*********************************************************************//
	public void hidePresentationLibrary() {
		mPresentations.setVisibility(View.GONE);
	}
	
	private void showPresentationLibrary() {
		if (app.commandSender == null) return;
		if (mPresentations == null) createPresentationLibrary();
		// Every opening reloads the library with an empty filter.
		app.commandSender.SendLoadPresentations(0, "");			
		mPresentations.setVisibility(View.VISIBLE);
		mPresentations.bringToFront();
	}
	
	/**
	 * findViewById reaches the inflated controls only after the panel is added to mainHolder,
	 * which is why the lookups follow addView. The panel takes two thirds of the screen each way:
	 * a 1080-pixel width gives 1080/3*2 = 720.
	 */
	private void createPresentationLibrary() {
		if (mPresentations != null) return;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mPresentations = inflater.inflate(R.layout.presentation_library,null,false);
		// Define the position of the layout on the display
		FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Tools.getScreenWidth() / 3 * 2, Tools.getScreenHeight()/3 * 2);
		clp.gravity = Gravity.CENTER;
		mPresentations.setLayoutParams(clp);
		mPresentations.setVisibility(View.GONE);		
		mainHolder.addView(mPresentations);

		// Adapter
		lvPresentations = (ListView) findViewById(R.id.lvPresentations);
		presentationsAdapter = new LibraryListAdapter(this, R.layout.library_item, app,this);
		lvPresentations.setAdapter(presentationsAdapter);
		presentationsAdapter.clear();
		presentationsAdapter.notifyDataSetChanged();
		
		// Buttons click events : Search - Upload - Reload - Close Library
		ImageButton btnReload = (ImageButton) findViewById(R.id.btnReloadPres);
		btnReload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				app.commandSender.SendLoadPresentations(0, ""); 
			}
		});
		
		ImageButton btnClose = (ImageButton) findViewById(R.id.btnClosePres);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				hidePresentationLibrary();
			}
		});
		
		ImageButton btnUpload = (ImageButton) findViewById(R.id.btnUploadPres);
		btnUpload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("application/pdf");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_pdf)), PICK_PDF_PRESENTATION);
			}
		});
		
		TextView txtPresApplyFilter = (TextView) findViewById(R.id.txtPresApplyFilter);
		txtPresApplyFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload and upload use the same filter box text, as the search tag and the upload
				// tag.
				EditText editTag = (EditText) findViewById(R.id.txtPresFilterBox);
				app.commandSender.SendLoadPresentations(0, editTag.getText().toString()); 
			}
		});
	}
	
	public void addPresentationFile(final TFileInfo1 item) {
		runOnUiThread(new Runnable() {
			public void run() { 
				presentationsAdapter.add(item);
				presentationsAdapter.notifyDataSetChanged();
		}});		
	}
	
	public void clearPresentationFiles() {
		runOnUiThread(new Runnable() {
			public void run() {
				presentationsAdapter.clear();
				presentationsAdapter.notifyDataSetChanged();
		}});		 
	}
	
	/**
	 * Clamps slideNo to 1..CustomData with a toast, so with 10 slides a request for 12 loads slide
	 * 10. If a board with the page title exists, it is activated. Otherwise the server is asked to
	 * launch the slide from a path built as Comment followed by a backslash and Slide_<n>.jpg.
	 */
	public void launchSlide(TFileInfo1 fi1, int slideNo) {
		
		int slidesCount = fi1.CustomData;
		
		if (slideNo <= 0) {
			Toast.makeText(this, R.string.msg_FirstSlide, Toast.LENGTH_SHORT).show();
			slideNo = 1;
		}
		
		if (slideNo > slidesCount) {
			Toast.makeText(this, R.string.msg_LastSlide, Toast.LENGTH_SHORT).show();
			slideNo = slidesCount;
		}
		
		_CurrentSlideNo = slideNo;
		_CurrentPresentationId = fi1.ID;
		_CurrentPresentationFi1 = fi1;
		
		String boardTitle=String.format(getString( R.string.msg_Page_X_of_Y),slideNo,fi1.FileName);
		int itemindex=boardIndexByPageName(boardTitle);
		
		if (itemindex >= 0 ) { 
			wbLoadProgress.setVisibility(View.VISIBLE);
			app.commandSender.SendSetActiveBoard(itemindex);
			return;
		}
		
		String tmppath=String.format("%s\\Slide_%d.jpg",fi1.Comment,slideNo);
		wbLoadProgress.setVisibility(View.VISIBLE);
		app.commandSender.SendLaunchSlide(0, tmppath, boardTitle,fi1.ID,slideNo);
	}

	/**
	 * Two dialogs collect the question and then the answer choices. Each checked choice sets one
	 * character in a 26-character binary string, parsed as an int, which 26 bits always fit.
	 * Checking choices 0 and 2 gives 101 followed by 23 zeros, i.e. 2^25 + 2^23. With nothing
	 * checked the poll is dropped. A new result adapter replaces any old one before the packet is
	 * sent.
	 */
	public void createNewPoll() {
		final TPingPacket packet = new TPingPacket();	
	
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		final char[] answerMask = new char[26];
		for (int i = 0; i < 26; i++) { answerMask[i] = '0'; }
			 
		SyviriaDialogs.ShowInputTextDialog(getString(R.string.msg_polltitle), this, input, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				InputMethodManager imm = (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(),0);
				  
				if (position == DialogInterface.BUTTON_POSITIVE) {
					 
						if (input.getText().toString().trim().length() == 0) {
							Tools.showAlert(MainActivity.this, R.string.please_type_question, R.string.question_required, R.string.btn_Close, false);
							return;
						}
						
						packet.Text=input.getText().toString();
						// A random id in the range 0 to 999999998 tags the poll.
						packet.ID = new Random().nextInt(999999999);
						packet.FromID = app.dm.UID;
						packet.ToID = 0;
						packet.MultipleAns =  false;
						packet.MustReply = true;
						packet.PingType = 2;
						
						if (input.getText().toString().length() > 200) {
							packet.Text = input.getText().toString().substring(0, 199);
						} else {
							packet.Text = input.getText().toString();
						}
						
						new TeacherPollDialog(MainActivity.this, new DialogInterface.OnClickListener() {
						    
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
								    if (which == DialogInterface.BUTTON_POSITIVE) {
								    		String binString = new String(answerMask);
								    		packet.AnswerMask = Integer.parseInt(binString, 2);
								    		if (packet.AnswerMask == 0) return;
								    		pollResponseAdapter = new PollResponseAdapter(MainActivity.this, 
											R.layout.poll_result_item, app, MainActivity.this);
											if (lvPollResults != null) lvPollResults.setAdapter(pollResponseAdapter);
											pollResponseAdapter.clear();
											pollResponseAdapter.notifyDataSetChanged();
									    	app.commandSender.SendPingPacket(packet);
								    }
								}
							},new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									answerMask[which] = (isChecked) ? '1': '0';
								}
							}).show();
						
				 }
		}});		 
	}
	
	
	/**
	 * The panel is built once. The adapter is reattached on every call because createNewPoll may
	 * have replaced it; the panel is half the screen wide and three quarters high.
	 */
	public void showPollResults() {
		if (mPollResults == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mPollResults = inflater.inflate(R.layout.poll_results,null,false);
		
			// Define the position of the layout on the display
			FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Tools.getScreenWidth()/2, Tools.getScreenHeight()/4 * 3);
			clp.gravity = Gravity.CENTER;
	
			mPollResults.setLayoutParams(clp);
			mPollResults.setVisibility(View.GONE);		
			mainHolder.addView(mPollResults);
			
			lvPollResults = (ListView) findViewById(R.id.lvPollResults);
			
			ImageButton btnPollResultsClose = (ImageButton) findViewById(R.id.btnPollResultsClose);
			btnPollResultsClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPollResults.setVisibility(View.INVISIBLE);
				}
			});
		}
		lvPollResults.setAdapter(pollResponseAdapter);
		mPollResults.setVisibility(View.VISIBLE);
		mPollResults.bringToFront();
	}

	public void addLogMessage(final String msg){
		
	}

	@Override
	public void apBoardCleared(PaintBoxEvent event) {
		
	}

	/**
	 * Local deletes, edits and creations are forwarded only while board access is on, with
	 * operation codes 2, 1 and 0 respectively.
	 */
	@Override
	public void apBeforeDelete(PaintBoxEvent event) {
		
		if (app.dm.BoardAllowed == false || (event.getItem() == null)) return;
		app.commandSender.SendUpdateObject(event.getItem(), 2, 2);
	}

	@Override
	public void apItemReorderd(PaintBoxEvent event) {
		
	}

	@Override
	public void apItemSelected(PaintBoxEvent event) {
		
	}

	@Override
	public void apItemUpdated(PaintBoxEvent event) {
		if (app.dm.BoardAllowed == false || (event.getItem() == null)) return;
		app.commandSender.SendUpdateObject(event.getItem(), 1, 2);
	}

	@Override
	public void apItemCreated(PaintBoxEvent event) {
		if (app.dm.BoardAllowed == false || (event.getItem() == null)) return;
		app.commandSender.SendUpdateObject(event.getItem(), 0, 2);
	}

	@Override
	public void apModeChanged(PaintBoxEvent event) {
		
	}

	@Override
	public void apOnPointer(PaintBoxEvent event) {
		
	}

	/**
	 * The button shows the selected look while markup is hidden.
	 */
	@Override
	public void apMarkupStatusChanged(final boolean visible) {
		System.out.println("Markup Changed");
		if (visible) btnWbToggleMarkup.setBackgroundResource(R.drawable.unselected_button_bg);
		else {
			btnWbToggleMarkup.setBackgroundResource(R.drawable.selected_button_bg);
			runOnUiThread(new RunnableToast(this, getString(R.string.toast_MarkupHidden), defToastDur,Color.DKGRAY));
		}
	}
	
	/**
	 * A backward swipe searches down for the nearest existing index above 0: with boards 1, 2 and
	 * 5 and board 5 showing, it lands on 2. A forward swipe searches up to the last list entry:
	 * from 2 it lands on 5. From 5 it falls through to the next presentation slide or a toast.
	 */
	@Override
	public void apSwipe(int direction) {
		if (app.Mode == 1) return; 
		if (app.ClientRecord.UserTypeID == 0) return;
		
		System.out.println("wipe: " + direction);
		if (direction < 0) {
			int i = currentCanvas.Index - 1;
			while ((i > 0)) {
				if (boardWithIndexExists(i) == false) i--; else break;
			}
			
			if (i > 0) {
				wbLoadProgress.setVisibility(View.VISIBLE);
				app.commandSender.SendSetActiveBoard(i);
			} else {
				Toast.makeText(this, R.string.msg_first_board_reached, Toast.LENGTH_SHORT).show();
			} 
		}
		
		if (direction > 0) {
			int maxIndex = getLastBoardIndex();
			int i = currentCanvas.Index + 1;
			while (i < maxIndex) {
				if (boardWithIndexExists(i) == false) i++; else break;
			}
			
			if (i <= maxIndex) {
				wbLoadProgress.setVisibility(View.VISIBLE);
				app.commandSender.SendSetActiveBoard(i);
			} else {
				if (_CurrentPresentationFi1 != null) {
					//Load Next Presentation Slide
					if (_CurrentPresentationFi1.CustomData == _CurrentSlideNo) {
						Toast.makeText(this, R.string.msg_LastSlide, Toast.LENGTH_SHORT).show();
					} else {
						launchSlide(_CurrentPresentationFi1, _CurrentSlideNo+1);
					}
				} else {
					Toast.makeText(this, R.string.msg_nothing_to_load, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	
        switch(requestCode) {
        case PICK_IMAGE:
            if(resultCode == RESULT_OK){
                Uri selectedImage = data.getData();
                Bitmap bitmap;
				try {
					
					InputStream content = getContentResolver().openInputStream(selectedImage);
					
					String name = Tools.getFileNameFromUri(this, selectedImage);
					
					bitmap = BitmapFactory.decodeStream(content);
					content.close();
					// The image becomes a new board of the bitmap's size with colour -1. Any
					// failure to open or decode it shows a toast.
					app.commandSender.SendCreateXBoard(name, bitmap.getWidth(), bitmap.getHeight(), -1, bitmap, 1, 90, true);
				} catch(Exception e) {
					Toast.makeText(this, R.string.msg_failed_to_load_image, Toast.LENGTH_SHORT).show();
				}    
            }
            
            break;
            
        case PICK_PDF_PRESENTATION:
        	if (resultCode == RESULT_OK){ 
                Uri selectedPresentation = data.getData();
                try {
                	InputStream content = getContentResolver().openInputStream(selectedPresentation);                	
        			String tempFolder = DataModule.getAppTempFolder(getApplicationContext());
        			String fileName = new File(String.valueOf(Tools.getFileNameFromUri(this, selectedPresentation))).getName();
        			File fw = new File(tempFolder, fileName);
        			// Only the last name part of the provider's file name is kept. A name whose
        			// canonical path is not inside the temp folder throws, and the catch below
        			// means no upload starts.
        			if (!fw.getCanonicalPath().startsWith(new File(tempFolder).getCanonicalPath() + File.separator)) {
        				throw new FileNotFoundException(fw.getPath());
        			}
        			CommonUtils.copyInputStreamToFile(content, fw);
        			EditText editTag = (EditText) findViewById(R.id.txtPresFilterBox);
        			// The filter box text goes with the upload as its tag. The progress bar shows
        			// and reload hides until Safe_NotifyFileUploadResult restores them.
        			FileUploader uploader = new FileUploader(MainActivity.this, app.ClientRecord.UID, app.dm.RoomId, 
        					app.dm.Host, app.dm.Port, fw, 0, editTag.getText().toString(), app.ClientRecord.FullName, app.dm.ProxyAuthenticate, app.dm.ProxyUsername, app.dm.ProxyPassword);
        			Toast.makeText(this, R.string.msg_file_upload_started, Toast.LENGTH_LONG).show();
        			ProgressBar pbProgress = (ProgressBar) findViewById(R.id.pbPresProgress);
        			pbProgress.setVisibility(View.VISIBLE);
        			ImageButton btnReloadPres = (ImageButton) findViewById(R.id.btnReloadPres);
        			btnReloadPres.setVisibility(View.GONE);
        			uploader.start();
                } catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}               				       
        	}
        	break;
        }
	}

	/**
	 * On success the list is reloaded with the current filter, but only while the library is
	 * visible. Either way the progress bar hides and reload returns.
	 */
	public void Safe_NotifyFileUploadResult(final int result) {
		
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
			
			if (result == 0) {
				Toast.makeText(MainActivity.this, R.string.msg_file_upload_success, Toast.LENGTH_LONG).show();
				if (mPresentations != null && mPresentations.getVisibility() == View.VISIBLE) {
					EditText editTag = (EditText) findViewById(R.id.txtPresFilterBox);
					app.commandSender.SendLoadPresentations(0, editTag.getText().toString());
				} 
			} else {
				Toast.makeText(MainActivity.this, R.string.msg_file_upload_error, Toast.LENGTH_LONG).show();
			}
			
			ProgressBar pbProgress = (ProgressBar) findViewById(R.id.pbPresProgress);
			pbProgress.setVisibility(View.GONE);
			
			ImageButton btnReloadPres = (ImageButton) findViewById(R.id.btnReloadPres);
			btnReloadPres.setVisibility(View.VISIBLE);
		}});
	}
	
	/**
	 * Handles every link itself. It loads the link in place and, for account types above 0,
	 * broadcasts it and updates the address bar. Returning true stops the WebView from loading it
	 * a second time.
	 */
	private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
           view.loadUrl(url);
           if(app.ClientRecord.UserTypeID>0){
            	app.commandSender.SendURL(url);
            	wbAddressBar.setText(url);
            }

           
            return true;
        }
        
    
        @Override
        public void onLoadResource(WebView  view,String url){
            
        }  
    }

	@Override
	public void onClick(View v) {
		
	}

	public void setBreakOutRoomStatus(final boolean status) {
		
	}

	/**
	 * Seeks to the block matching the slider position: 50 of a maximum 100 with 200 blocks gives
	 * block 100.
	 */
	@Override
	public void onThumbMoved(float oldValue, float newValue) {
		if (cplayer == null) return;
		cplayer.setMoveToBlock(Math.round((newValue / slider.getMaxValue()) * getBlockCount()));
	}
	
	/**
	 * Creates a temp .el8 file shared by the Reader, which also gets the URL, and the
	 * CombinedPlayer. A command handler is created, plus a sender with no socket. If the temp file
	 * cannot be created, both players receive null.
	 */
	private void StartPlayback(String fileURL) {
		tempRecording = null;
		try {
			tempRecording = File.createTempFile("tmp", ".el8", new File(DataModule.getAppTempFolder(this)));
		} catch (IOException e) {
			tempRecording = null;
			e.printStackTrace();
		}
		  
		eplayer =  new Reader(fileURL, this, tempRecording);
		eplayer.start();	
		
		app.commandHandler = new CommandHandler(this);
		app.commandSender= new CommandSender(null);
		
		cplayer = new CombinedPlayer(this, tempRecording, true);
		cplayer.start();
	}

	/**
	 * Maps playback states to the slider: only playing makes the thumb active, and completion also
	 * moves progress to the end.
	 */
	public void Safe_SetPlaybackStatus(final int status) {
		runOnUiThread(new Runnable(){
			public void run(){
				switch (status) {
				case 0: //PLAYING
					slider.setThumbActive(true);
					break;
				case 1: //PAUSED
					slider.setThumbActive(false);
					break;
				case 2: //Stopped
					slider.setThumbActive(false);
					break;
				case 3:	//Completed
					slider.setThumbActive(false); 
					slider.setCurrentProgressValue(slider.getMaxValue());
					break;
				case 4: //Error
					slider.setThumbActive(false);
				}
			}});
	}

	/**
	 * Flashes the whiteboard or browser button to signal new content, unless that view is already
	 * showing and switchTo is false. Other buttons are ignored.
	 */
	public void Safe_FlashButton(final ImageButton button, boolean switchTo) {
		if (button == btnWB && (CurrentViewID != constants.view_Whiteboard || switchTo)) runOnUiThread(new Runnable() {
			public void run() {
				Animation flashAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_flash);
				button.startAnimation(flashAnimation);
		}});
		
		if (button == btnBrowser && (CurrentViewID != constants.view_WebBrowser || switchTo)) runOnUiThread(new Runnable() {
			public void run() {
				Animation flashAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.button_flash);
				button.startAnimation(flashAnimation);
			}});
		
	}

	/**
	 * Disconnects first and then turns reconnection off. Any exception from the follow-up shutdown
	 * calls is ignored, and the alert still appears.
	 */
	public void Kick(String info) {
		try {
			Disconnect();
			allowReconnection = false;
			app.socketConnector.StopProcessors();
			app.audioConnector.Disconnect();
		}catch(Exception e){}
		
		Tools.Safe_showAlert(this, getString(R.string.title_Kicked), info, getString(R.string.btn_Close), true);
	}
}
