/*
 * Sets up an OpenGL ES 2 rendering surface for the game activity and turns touch input into packed
 * float packets for it. The constructor picks a fixed render size for some devices. It registers
 * the view as its own EGL config chooser, context factory and renderer, so GLSurfaceView calls
 * chooseConfig and createContext before onSurfaceCreated, onSurfaceChanged and onDrawFrame on its
 * GL thread. onSurfaceCreated records the frame size, and onSurfaceChanged later divides the fixed
 * size by it to give the activity its touch scale ratios. onTouchEvent and onDoubleTap share
 * multiData, prevHistoryX/Y and prevDoubleTab to build the packets passed to multitouchEvent.
 */
package com.evvorix.game;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.muzhiwan.embed.sdk.PopUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface that picks its own EGL config and context, renders the game
 * through the activity and forwards multitouch input to it.
 */
class LodGLSurfaceView extends GLSurfaceView implements
    GestureDetector.OnDoubleTapListener, android.opengl.GLSurfaceView.EGLConfigChooser,
    android.opengl.GLSurfaceView.EGLContextFactory, android.opengl.GLSurfaceView.Renderer
  {
  /**
   * Value of the ES 2 renderable-type bit from EGL 1.4, which EGL10 does not declare; used in
   * CONFIG_SPEC.
   */
  private static final int EGL_OPENGL_ES2_BIT = 4;

  /**
   * EGL 1.4 attribute key for the requested client API version, used in CONTEXT_SPEC.
   */
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  /**
   * Attribute list for eglChooseConfig, where sizes are minimums: any ES 2 renderable config with
   * at least 5/6/5 colour bits and an 8-bit depth buffer matches, and chooseConfig then scores the
   * matches.
   */
  private static final int[] CONFIG_SPEC =
  { EGL10.EGL_RED_SIZE, 5, 
    EGL10.EGL_GREEN_SIZE, 6, 
    EGL10.EGL_BLUE_SIZE, 5,
    EGL10.EGL_ALPHA_SIZE, 0, 
    EGL10.EGL_DEPTH_SIZE, 8,
    EGL10.EGL_STENCIL_SIZE, 0, 
    EGL10.EGL_SAMPLE_BUFFERS, 0,
    EGL10.EGL_SAMPLES, 0,
    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
    EGL10.EGL_NONE };
  
  /**
   * Mode codes for slot 7 of a touch packet; a press sends MOVE, and a release sends whatever
   * prevDoubleTab[7] holds, which onDoubleTap may set to POP.
   */
  static final int MODE_TOUCH_PUSH = 0;
  static final int MODE_TOUCH_MOVE = 1;
  static final int MODE_TOUCH_POP = 2;
  /**
   * Floats per pointer in multiData: x, y, pointer id, two zero slots, previous x, previous y and
   * mode.
   */
  protected static final int MULTI_DATA_STRIDE = 8;
  /**
   * Pointer capacity: multiData holds 80 floats, and prevHistoryX/Y are indexed directly by
   * pointer id, so ids must stay below 10.
   */
  protected static final int MULTI_MAX_INPUTS = 10;
  static final int INVALID_POINTER_ID = -1;
  static final int SIZE_TOUCH_PACKET = 20;
  boolean[] touched = new boolean[MULTI_MAX_INPUTS];
  private LodActivity mActivity;
  /**
   * Set after the first onSurfaceChanged so the touch ratios are sent to the activity only once.
   */
  private boolean firstStart = false;
  /**
   * The constructor sets at most one of these; onSurfaceCreated and onSurfaceChanged read them to
   * pick the size given to the activity.
   */
  boolean mSize800x480 = false;
  boolean mSize1024x576 = false;
  boolean mSize1280x720 = false;
  /**
   * Frame size seen in onSurfaceCreated, used as the divisor of the touch ratios.
   */
  private float mOrignSizeX = 0;
  private float mOrignSizeY = 0;
  /**
   * Requests an OpenGL ES 2 context.
   */
  private static final int[] CONTEXT_SPEC = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

  public LodGLSurfaceView(LodActivity activity) {
    super(activity);
    mActivity = activity;
    DisplayMetrics metrics = new DisplayMetrics();
    mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int widthPixels = metrics.widthPixels;
    // The touch buffers are allocated here because their declarations have no initializers and
    // onTouchEvent writes into them.
    multiData = new float[MULTI_DATA_STRIDE*MULTI_MAX_INPUTS];
    prevHistoryX = new float[MULTI_MAX_INPUTS];
    prevHistoryY = new float[MULTI_MAX_INPUTS];
    prevDoubleTab = new int[MULTI_MAX_INPUTS];
    touchEnable = new boolean[3];
    touchEnableIndex = new int[3];
    
    // The chooser and factory must be set before setRenderer, which GLSurfaceView requires.
    setEGLConfigChooser(this);
    setEGLContextFactory(this);
    setRenderer(this);
    String DeviceName;
    SurfaceHolder holder = getHolder();
    // Model name from the activity, compared by exact string equality below.
    DeviceName = mActivity.getDeviceInfoString();
    // Some devices get a fixed, smaller render size
    if (DeviceName.equals("SHW-M380W") || DeviceName.equals("SHW-M380K") || DeviceName.equals("SHW-M380S") || DeviceName.equals("SHW-M380T")){
        mSize800x480 = true;
        holder.setFixedSize(800, 480);
        unLockScreenGuard();
    }else if (DeviceName.equals("SHV-E140K") || DeviceName.equals("SHV-E140L") || DeviceName.equals("SHV-E140S") || DeviceName.equals("SHV-E150S")){
		  mSize800x480 = true;
          holder.setFixedSize(800, 480);
          unLockScreenGuard();
    }else if (DeviceName.equals("SHV-E160L") || DeviceName.equals("SHV-E160K") || DeviceName.equals("SHV-E160S")){
		  mSize1024x576 = true;
          holder.setFixedSize(1024, 576);
          unLockScreenGuard();
    }else{
        // Other devices get a fixed 1280x720 buffer only when wider than 1700 pixels, e.g. 1920; a
        // 1280-wide screen keeps its native size and sets no flag.
        if (widthPixels > 1700){
        	mSize1280x720 = true;
            holder.setFixedSize(1280, 720);
            unLockScreenGuard();
        }
    }
  }
  
  /*
   * Keeps the screen on, turns it on and shows the window over the keyguard
   */
  private void unLockScreenGuard() {
        mActivity.getWindow().addFlags(
             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.opengl.GLSurfaceView.EGLConfigChooser#chooseConfig(javax.microedition
   * .khronos.egl.EGL10, javax.microedition.khronos.egl.EGLDisplay)
   */
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

    // Buffers for OpenGL calls
    EGLConfig configs[] = new EGLConfig[16];
    // eglChooseConfig writes the number of matching configs here, capped at the 16 slots of
    // configs.
    int num_config[] = new int[1];

    // List all available EGL configs
    egl.eglChooseConfig(display, CONFIG_SPEC, configs, configs.length, num_config);

    // Storage for the EGL attribute value returned by eglGetConfigAttrib()
    int v[] = new int[1];

    // Process all available configs
    EGLConfig result=null;
    // Lower scores are better, so starting at the largest int lets the first config win at once.
    int bestScore = Integer.MAX_VALUE;
    // If no config matches, result stays null.
    for (int i = 0; i < num_config[0]; i++) {
      // The score sums the bit sizes, so the smallest config that still meets CONFIG_SPEC wins:
      // RGB565 with 16-bit depth scores 5+6+5+0+16+0 = 32 and beats RGB888 with 24-bit depth at
      // 48.
      int score = 0;

      // Get the red size
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE, v);
      score += v[0];

      // Get the green size
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_GREEN_SIZE, v);
      score += v[0];

      // Get the blue size
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_BLUE_SIZE, v);
      score += v[0];

      // Get the alpha size
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_ALPHA_SIZE, v);
      score += v[0];

      // Get the depth size
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_DEPTH_SIZE, v);
      score += v[0];

      // Get the stencil size
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_STENCIL_SIZE, v);
      score += v[0];

      // Get the multisampling buffer count
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_SAMPLE_BUFFERS, v);
      int currentSampleBuffers = v[0];
      // With multisampling the score is multiplied by 1 + buffers*samples, so 1 buffer with 4
      // samples turns 32 into 160; if either factor is 0 the score is unchanged.
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_SAMPLES, v);

      // The score should take multisampling into account.
      score += score * currentSampleBuffers * v[0];

      // Check the config caveat
      egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_CONFIG_CAVEAT, v);
      // Any caveat adds 9999, so such a config is taken only when no caveat-free config exists.
      if (v[0] != EGL10.EGL_NONE) {
        score = score + 9999;
      }

      // The config with the lowest score is taken
      if (score < bestScore)
      {
    	  // The strict comparison keeps the earliest config on a tie.
    	  bestScore = score;
    	  result = configs[i];
      }
    }

    // Return the result
    return result;
  }  
  /*
   * (non-Javadoc)
   * 
   * @see
   * android.opengl.GLSurfaceView.EGLContextFactory#createContext(javax.microedition
   * .khronos.egl.EGL10, javax.microedition.khronos.egl.EGLDisplay,
   * javax.microedition.khronos.egl.EGLConfig)
   */
  public EGLContext createContext(EGL10 egl, EGLDisplay display,
      EGLConfig eglConfig) {

    // No shared context; CONTEXT_SPEC makes this an ES 2 context to match the ES 2 bit required in
    // CONFIG_SPEC.
    return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
        CONTEXT_SPEC);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition
   * .khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
   */
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	SurfaceHolder holder = getHolder();
  	// Frame size in pixels, stored before init so onSurfaceChanged can derive the touch ratios.
  	Rect rc = holder.getSurfaceFrame();
  	mOrignSizeX = rc.right;
  	mOrignSizeY = rc.bottom;
  	// The activity gets the fixed size when one was chosen, otherwise the frame's width and
  	// height.
  	if (mSize800x480)
  	{
  		mActivity.init(800,480);
  	}
  	else if (mSize1024x576)
  	{
  		mActivity.init(1024,576);
  	}
  	else if (mSize1280x720)
  	{
  		mActivity.init(1280,720);
  	}
  	else {
  		mActivity.init(rc.right, rc.bottom);
  	}
	// Set only after init has returned.
	mActivity.bCreatedNative = true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition
   * .khronos.opengles.GL10, int, int)
   */
  public void onSurfaceChanged(GL10 gl, int width, int height) {
	// Later surface changes leave the ratios untouched, since firstStart is never reset.
	if (!firstStart)
	{
	  mActivity.getDeviceInfoString();
	  if (mSize800x480){
		// Ratio of fixed size to recorded frame size, e.g. 800/1600 = 0.5. This is float division,
		// so a zero frame size gives infinity. Without a fixed size no ratio is sent.
		float ratioX = 800/mOrignSizeX;
		float ratioY = 480/mOrignSizeY;
		mActivity.SetControlRatioX(ratioX);
		mActivity.SetControlRatioY(ratioY);
	  }
	  else if (mSize1024x576){
		  float ratioX = 1024/mOrignSizeX;
		  float ratioY = 576/mOrignSizeY;
		  mActivity.SetControlRatioX(ratioX);
		  mActivity.SetControlRatioY(ratioY);
	  }else if(mSize1280x720)
	  {
		  float ratioX = 1280/mOrignSizeX;
		  float ratioY = 720/mOrignSizeY;
		  mActivity.SetControlRatioX(ratioX);
		  mActivity.SetControlRatioY(ratioY);
	  }
	  firstStart = true;
	}
   
  }
  /**
   * Packet buffer reused by every touch event and passed to multitouchEvent as is, so the next
   * event overwrites its contents.
   */
  protected float[] multiData;
  /**
   * Last scaled position per pointer id, which supplies the previous-position slots of move
   * packets.
   */
  protected float[] prevHistoryX;
  protected float[] prevHistoryY;
  /**
   * Only index 7 is used: it holds the mode the next release packet carries.
   */
  protected int[] prevDoubleTab;  
  private boolean [] touchEnable; 
  private int [] touchEnableIndex;

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos
   * .opengles.GL10)
   */
  @Override
  public void onDrawFrame(GL10 gl) {
	// Frames render only while the game is not paused, and the size arguments are fixed rather
	// than following the surface.
	if (!mActivity.IsGamePause()){
      mActivity.render(0.0f, 1280, 768, false);
    }
    	
	// Runs every frame, paused or not.
	PopUtils.capture(gl);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.opengl.GLSurfaceView.EGLContextFactory#destroyContext(javax.microedition
   * .khronos.egl.EGL10, javax.microedition.khronos.egl.EGLDisplay,
   * javax.microedition.khronos.egl.EGLContext)
   */
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    egl.eglDestroyContext(display, context);
  }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
    return false;
	}

	 /**
     * Notified when a double-tap occurs.
     *
     * @param event The down motion event of the first tap of the double-tap.
     * @return true if the event is consumed, else false
     */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		  // Marks a pending pop for the release. packetIndex is id*8, so the check packetIndex+7 <
		  // 10 passes only for pointer id 0, which writes prevDoubleTab[7].
		  final int numEvents = event.getPointerCount();
		    for(int i = 0; i < numEvents; i++) {
		      // Get the pointer id of the pressing finger
		      final int pointerId = event.getPointerId(i);

		      final int packetIndex = pointerId * MULTI_DATA_STRIDE;
		      if (packetIndex + MULTI_DATA_STRIDE - 1 < MULTI_MAX_INPUTS) {
		        prevDoubleTab[packetIndex + 7] = MODE_TOUCH_POP;
		      }
		    }
		    // Returning false leaves the event unconsumed.
		    return false;
	}
  
 
  @Override
  public boolean onTouchEvent(MotionEvent event) {
	  // Check if we need to pause
	  
		if (mActivity.IsGamePause())
		{
			// While paused, touches are dropped rather than queued, and the view reports them as
			// unhandled.
			return false;
		}
      int action = event.getAction();  
      int actionCode = action & MotionEvent.ACTION_MASK;  
      // Index of the pointer that changed, used for down and up; move events loop over every
      // pointer instead.
      int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK)  
              >> MotionEvent.ACTION_POINTER_ID_SHIFT;
      int id = event.getPointerId(pointerIndex);  
	  int curr_inputs_count = 1;
      switch (actionCode) {  
      case MotionEvent.ACTION_POINTER_DOWN:  
      case MotionEvent.ACTION_DOWN:  
		// A press fills only the first packet, with count 1. Its mode is MOVE, and resetting
		// prevDoubleTab[7] to MOVE clears any earlier double-tap mark.
		multiData[0] = event.getX(pointerIndex) * mActivity.GetControlTouchRatioX();
		multiData[1] = event.getY(pointerIndex) * mActivity.GetControlTouchRatioY();
		multiData[2] = id;
		multiData[3] = 0;
		multiData[4] = 0;
		multiData[5] = 0;
		multiData[6] = 0;
		multiData[7] = MODE_TOUCH_MOVE;
		prevDoubleTab[7] = MODE_TOUCH_MOVE;
        prevHistoryX[id] = multiData[0];
	    prevHistoryY[id] = multiData[1];
	    break;
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:  
      case MotionEvent.ACTION_UP:  
		multiData[0] = event.getX(pointerIndex)* mActivity.GetControlTouchRatioX();
		multiData[1] = event.getY(pointerIndex)* mActivity.GetControlTouchRatioY();
		multiData[2] = id;
		multiData[3] = 0;
		multiData[4] = 0;
		multiData[5] = 0;
		multiData[6] = 0;
		// The release carries POP if onDoubleTap marked it since the last press or release,
		// otherwise MOVE; the mark is then reset.
		multiData[7] = prevDoubleTab[7];

		prevDoubleTab[7] = MODE_TOUCH_MOVE;
		
        prevHistoryX[id] = multiData[0];
	    prevHistoryY[id] = multiData[1];
        break; 
      // One packet per pointer holds the new scaled position and the previous one; a finger moving
      // from x 100 to 110 sends 110 in slot 0 and 100 in slot 5. Slot 7 is not rewritten here.
      case MotionEvent.ACTION_MOVE: 
        int pointerCount = event.getPointerCount(); 
        curr_inputs_count = pointerCount;
          for ( int i = 0; i < pointerCount; i++ ) {  
          pointerIndex = i;
          id= event.getPointerId(pointerIndex);
          // Packets are placed by loop index but history by pointer id, so packet order need not
          // match ids after a finger lifts.
          final int packetIndex = i * MULTI_DATA_STRIDE;
          multiData[packetIndex+0] = event.getX(pointerIndex)* mActivity.GetControlTouchRatioX();
          multiData[packetIndex+1] = event.getY(pointerIndex)* mActivity.GetControlTouchRatioY();
          multiData[packetIndex+2] = id;
          multiData[packetIndex+3] = 0;
          multiData[packetIndex+4] = 0;
          multiData[packetIndex+5] = prevHistoryX[id];
          multiData[packetIndex+6] = prevHistoryY[id];
          prevHistoryX[id] = multiData[packetIndex+0];
          prevHistoryY[id] = multiData[packetIndex+1];
        }         
        break;  
    }  
	 // Forwards the raw action, not just the masked code, along with the packet count and the
	 // event itself.
	 mActivity.multitouchEvent(event.getAction(), curr_inputs_count, multiData, MULTI_DATA_STRIDE, event);
    // Every event handled while not paused is consumed.
    return true;
  }
}
