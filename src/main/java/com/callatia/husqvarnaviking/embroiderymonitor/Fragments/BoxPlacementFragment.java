/*
 * Lets the user mark the hoop on a captured mat photo by dragging four corner handles over it,
 * then sends the corners to a placement algorithm. When the view is created, the photo is shown
 * and the algorithm interface guesses the corners, falling back to corners from the hoop's aspect
 * ratio. Each drag changes the handles and the box path on BackgroundCanvas together, and
 * releasing a handle starts a new AlgorithmAsyncWorker run. While a run is active the buttons and
 * touch handling are switched off through activateButtons, and its listener turns them back on.
 * The last good result is kept on DesignPositioningActivity and is needed by the Done button to go
 * to the final preview.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.DesignPositioningActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.AlgorithmAsyncWorker;
import com.callatia.husqvarnaviking.embroiderymonitor.Algorithm.DesignPlacementResult;
import com.callatia.husqvarnaviking.embroiderymonitor.Camera.MatFragmentTransactionData;
import com.callatia.husqvarnaviking.embroiderymonitor.ClickListeners.OneClickListener;
import com.callatia.husqvarnaviking.embroiderymonitor.CustomViews.BackgroundCanvas;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.PopupType;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.ImageProcessing;

import java.util.ArrayList;

import org.opencv.core.Rect;

/**
 * Listens to touches on all four corner handles and on the image container, so one handler deals
 * with dragging a handle directly and with a touch near a handle.
 */
public class BoxPlacementFragment extends Fragment implements View.OnTouchListener
{
    // Views
    private ImageView mHoopImageView;
    private TextView mHoopSizeText;
    private ImageView mHoopIcon;

    /**
     * Corner handles. Their screen positions are the box corners passed to
     * BackgroundCanvas.updateBoxPath, in the order top-left, top-right, bottom-right, bottom-left.
     */
    public ImageView mBoxTopLeft;
    public ImageView mBoxTopRight;
    public ImageView mBoxBottomLeft;
    public ImageView mBoxBottomRight;
    /**
     * Half the width and height of a corner handle. calcDistTwoPoints adds them to a handle's
     * position to measure from its center instead of its top-left corner.
     */
    private float mBoxW;
    private float mBoxH;

    private RelativeLayout mImageContainer;
    private LinearLayout mCanvasContainer;
    private LinearLayout mChangeHoopButton;
    private ImageView mBoxPlacementDone;
    private ImageView mBackButton;
    private ProgressBar mAlgorithmProgressBar;
    public ArrayList<PointF> points = new ArrayList<>();
    private static final int INVALID_POINTER_ID = -1;

    /**
     * Last touch position of the active pointer. For a handle it is in raw screen coordinates; for
     * the container it is local to the container. Drag deltas are taken against it.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Handle being dragged in the current gesture. It is null between gestures.
     */
    private ImageView mCurrentClosestBox = null;

    /**
     * Set on the first ACTION_DOWN and never cleared. After that, hoop ROI detection is skipped so
     * a hoop change keeps the user's corners.
     */
    private boolean mUserHasInteractedWithCorners = false;

    /**
     * Size given to the BackgroundCanvas constructor. It is set only through newInstance, so it
     * stays 0 otherwise.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;

    private Hoop mCurrentHoop;

    // Images
    private MatFragmentTransactionData mMatFragmentTransactionData;

    /**
     * While true, onTouch ignores every event. activateButtons is the only code that changes it
     * after setup.
     */
    private boolean mCancelAllTouchEvents;
    /**
     * Height passed to each AlgorithmAsyncWorker for its result image.
     */
    private static final int RESULT_IMAGE_HEIGHT = 600;

    private BackgroundCanvas mBackgroundCanvas;

    /**
     * Worker for the current algorithm run. It is null when no run is active, and
     * runAlgorithmAsync checks this to decide who re-enables the buttons.
     */
    private AlgorithmAsyncWorker mAlgorithmAsyncWorker;

    private OnCameraEventListener mCallback;

    /**
     * Host callback that controls the camera. The back button restarts it and a finished algorithm
     * run stops it.
     */
    public interface OnCameraEventListener
    {
        void startCameraEvent();
        void stopCameraEvent();

    }

    /**
     * Must be called before the back button is used or a run finishes, because both call mCallback
     * without a null check.
     */
    public void setOnOnCameraEventListener(OnCameraEventListener callback)
    {
        mCallback = callback;
    }

    /**
     * Puts the values straight into fields rather than an arguments bundle, so they exist only on
     * this instance.
     */
    public static BoxPlacementFragment newInstance(int displayWidth, int displayHeight, Hoop hoop, MatFragmentTransactionData matFragmentTransactionData)
    {
        BoxPlacementFragment fragment = new BoxPlacementFragment();

        fragment.mDisplayHeight = displayHeight;
        fragment.mDisplayWidth = displayWidth;

        fragment.mCurrentHoop = hoop;
        fragment.mMatFragmentTransactionData = matFragmentTransactionData;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_box_placement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        implementEvents();

        // The photo is shown only when both the mat data and the image view exist. The canvas gets
        // the bitmap even if it is null.
        if(mMatFragmentTransactionData != null && mHoopImageView != null)
        {
            Bitmap image = mMatFragmentTransactionData.getBitmap();
            if(image != null)
            {
                mHoopImageView.setImageBitmap(image);
            }
            mBackgroundCanvas.mBitmap = image;
        }

        setupChangeHoopButton();
        setupBoxPlacementDone();
        setupBackButton();

        // The text is set before the corners because setHoopCornersOnCanvas may leave this screen
        // for hoop selection when there is no valid hoop.
        updateHoopText(mCurrentHoop);
        setHoopCornersOnCanvas(mCurrentHoop);

        // Runs after setHoopCornersOnCanvas, so touch handling is on when setup ends, even if a
        // run that just started switched it off.
        mCancelAllTouchEvents = false;
    }

    // PRIVATE
    private void initViews()
    {
        mHoopImageView = getView().findViewById(R.id.hoopImageView);
        mImageContainer = getView().findViewById(R.id.imageContainer);

        mCanvasContainer = getView().findViewById(R.id.canvasContainer);
        mChangeHoopButton = getView().findViewById(R.id.changeHoopButton);

        mHoopSizeText = getView().findViewById(R.id.hoop_size);
        mHoopIcon = getView().findViewById(R.id.hoop_icon);
        mBoxPlacementDone = getView().findViewById(R.id.box_placement_done);
        mBackButton = getView().findViewById(R.id.retakePictureButton);

        mAlgorithmProgressBar = getView().findViewById(R.id.algorithmProgressBar);

        mBoxTopLeft = getView().findViewById(R.id.box_top_left);
        mBoxTopRight = getView().findViewById(R.id.box_top_right);
        mBoxBottomLeft = getView().findViewById(R.id.box_bottom_left);
        mBoxBottomRight = getView().findViewById(R.id.box_bottom_right);

        // Integer division of the handle size; onTouch recomputes these on ACTION_DOWN on the
        // container.
        mBoxW = mBoxTopLeft.getWidth() / 2;
        mBoxH = mBoxTopLeft.getHeight() / 2;

        // The canvas is created in code, filling the canvas container. It draws the box path
        // between the corner handles.
        mBackgroundCanvas = new BackgroundCanvas(getActivity(), mDisplayWidth, mDisplayHeight);

        LinearLayout.LayoutParams backgroundCanvasLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mBackgroundCanvas.setLayoutParams(backgroundCanvasLayout);
        mCanvasContainer.addView(mBackgroundCanvas);
    }

    private void implementEvents()
    {
        mBoxTopLeft.setOnTouchListener(this);
        mBoxTopRight.setOnTouchListener(this);
        mBoxBottomLeft.setOnTouchListener(this);
        mBoxBottomRight.setOnTouchListener(this);
        mImageContainer.setOnTouchListener(this);

    }

    /**
     * Places the corners for a hoop and starts an algorithm run. A null hoop or id -1 sends the
     * user to hoop selection instead.
     */
    private void setHoopCornersOnCanvas(Hoop hoop)
    {
        if(hoop == null || hoop.getId() == -1)
        {
            // Go back to select hoop if hoop doesn't exist or is not selected
            ((DesignPositioningActivity)getActivity()).goToChangeHoopFragment();
            return;
        }

        // Both a missing mat and a null bitmap end in the catch below. The exception is logged,
        // the algorithm is not started, and the buttons are enabled so the user can retake.
        try
        {
            if(mMatFragmentTransactionData != null && mMatFragmentTransactionData.mData == null)
            {
                throw new IllegalArgumentException("mMatFragmentTransactionData NULL");
            }

            Bitmap image = mMatFragmentTransactionData.getBitmap();

            if(image == null)
            {
                throw new IllegalArgumentException("Bitmap NULL");
            }

            // ROI detection sets the corners only before the user's first drag. The algorithm
            // still reruns below with the current corners.
            if(!mUserHasInteractedWithCorners)
            {
                runHoopFindRoi(hoop, image);
            }

            runAlgorithmAsync();
        }
        catch (Exception e)
        {
            Log.i("setHoopCorners FAILED", Log.getStackTraceString(e));
            activateButtons(true);
        }
    }

    /**
     * Asks the algorithm interface for the hoop's corners in image pixels, then maps them to
     * screen positions using a rectangle over the whole image. When detection returns null,
     * corners are made from the hoop's aspect ratio instead.
     */
    private void runHoopFindRoi(Hoop hoop, Bitmap image)
    {
        ((DesignPositioningActivity)getActivity()).mAlgorithmInterface.setHoop(hoop);
        ArrayList<PointF> roiCorners = ((DesignPositioningActivity)getActivity()).mAlgorithmInterface.findHoopROI(image);

        if(roiCorners != null)
        {
            roiCorners = mBackgroundCanvas.convertImagePointsToScreenPoints(roiCorners, new Rect(0,0,image.getWidth(), image.getHeight()));
            updateUnderlyingBoxPosition(roiCorners);
        }
        else
        {
            roiCorners = mBackgroundCanvas.setCornersToHoopAspectRatio(hoop);
            updateUnderlyingBoxPosition(roiCorners);
        }
    }

    /**
     * Only the click listener is attached here. The pressed look comes from
     * setChangeHoopButtonState in the click handler and in updateHoopSize.
     */
    private void setupChangeHoopButton()
    {
        mChangeHoopButton.setOnClickListener(changeHoopButtonClicked);
    }

    /**
     * Starts with the buttons disabled and touches blocked; the end of the first run, or a failed
     * start, re-enables them.
     */
    private void setupBoxPlacementDone()
    {
        mBoxPlacementDone.setOnTouchListener(boxPlacementDoneFocused);
        mBoxPlacementDone.setOnClickListener(boxPlacementDoneClicked);
        activateButtons(false);

        mBoxPlacementDone.setVisibility(View.VISIBLE);
    }

    private void setupBackButton()
    {
        mBackButton.setOnTouchListener(backButtonFocused);
        mBackButton.setOnClickListener(backButtonClicked);
    }

    /**
     * Goes to hoop selection, or back to it, depending on the back stack.
     */
    private OneClickListener changeHoopButtonClicked = new OneClickListener()
    {
        @Override
        public void onSingleClick(View v)
        {
            FragmentManager fm = getFragmentManager();

            Boolean isOnBackStack = false;

            // Check if the change hoop fragment is already on the back stack
            for (int entry = 0; entry < fm.getBackStackEntryCount(); entry++)
            {
                String tag = fm.getBackStackEntryAt(entry).getName();

                if (tag.equals(Constants.Fragments.ChangeHoopFragment.toString()))
                {
                    isOnBackStack = true;
                    break;
                }
            }

            // The top entry is popped and the button gets its normal look. Otherwise the button
            // keeps its pressed look until updateHoopSize resets it.
            if (isOnBackStack)
            {
                setChangeHoopButtonState(false);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
            else
            {
                setChangeHoopButtonState(true);
                ((DesignPositioningActivity) getActivity()).goToChangeHoopFragment();
            }
        }
    };

    private View.OnTouchListener changeHoopButtonFocused = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            final int action = event.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    setChangeHoopButtonState(true);
                    break;

                case MotionEvent.ACTION_UP:
                    setChangeHoopButtonState(false);
                    break;
            }
            return false;
        }
    };

    /**
     * Needs a successful algorithm result with a non-empty image plus mat data. Without them a
     * camera popup is shown instead of the preview.
     */
    private OneClickListener boxPlacementDoneClicked = new OneClickListener()
    {
        @Override
        public void onSingleClick(View v)
        {
            mAlgorithmProgressBar.setVisibility(View.VISIBLE);

            DesignPlacementResult algorithmResult = ((DesignPositioningActivity)getActivity()).mCurrentAlgorithmResult;

            if(algorithmResult == null || algorithmResult.image == null || mMatFragmentTransactionData == null || ImageProcessing.isEmptyBitmap(algorithmResult.image))
            {
                // No usable algorithm result or mat data
                ((DesignPositioningActivity) getActivity()).goToPopupFragment(PopupType.CAMERA, null);
            }
            else
            {
                // Box corners are turned into mat pixel coordinates using a rectangle of mCols by
                // mRows, then passed on with the hoop's sewing area size.
                ArrayList<Point> boxPoints = mBackgroundCanvas.getPointInArray(new Rect(0, 0, mMatFragmentTransactionData.mCols, mMatFragmentTransactionData.mRows));
                ((DesignPositioningActivity) getActivity()).goToFinalPreviewFragment(boxPoints, mCurrentHoop.getSewingAreaSize());
            }

            mAlgorithmProgressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Returns false, so the button's click listener still gets the gesture after the pressed image
     * is swapped.
     */
    private View.OnTouchListener boxPlacementDoneFocused = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            final int action = event.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    mBoxPlacementDone.setImageResource(R.drawable.btn_next_selxxxhdpi);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    mBoxPlacementDone.setImageResource(R.drawable.btn_nextxxxhdpi);
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Goes back to taking a picture. The camera is restarted and the activity's mat data is
     * replaced with an empty MatFragmentTransactionData before this fragment is popped.
     */
    private OneClickListener backButtonClicked = new OneClickListener()
    {
        @Override
        public void onSingleClick(View v)
        {
            // By pressing back we will be able to take new mat image - we need to disable mat image
            mCallback.startCameraEvent();// restart the camera
            ((DesignPositioningActivity)getActivity()).mMatFragmentTransactionData = new MatFragmentTransactionData();
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    };

    /**
     * Swaps the back icon for its pressed image and back. It returns false so the click listener
     * still fires.
     */
    private View.OnTouchListener backButtonFocused = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            final int action = event.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    mBackButton.setImageResource(R.drawable.btn_back_selxxxhdpi);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    mBackButton.setImageResource(R.drawable.btn_backxxxhdpi);
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Entry point for a hoop chosen elsewhere. The button look is reset, the hoop id is saved when
     * it differs from the stored one, and corners and the algorithm are rerun. A null hoop or id
     * -1 changes only the text.
     */
    public void updateHoopSize(Hoop hoop)
    {
        setChangeHoopButtonState(false);

        int latestHoop = AppPreferences.getLatestSelectedHoopId(getActivity());

        if(hoop != null && hoop.getId() != -1)
        {
            if(latestHoop != hoop.getId())
            {
                AppPreferences.saveLatestSelectedHoopId(getActivity(),hoop.getId());
            }

            mCurrentHoop = hoop;
            // Place the hoop corners on the canvas
            setHoopCornersOnCanvas(hoop);
        }

        updateHoopText(hoop);
    }

    private void updateHoopText(Hoop hoop)
    {
        // A null size or the value "NONE" counts as no hoop selected.
        if(hoop == null || hoop.getSewingAreaSize() == null || hoop.getSewingAreaSize().equals("NONE"))
        {
            mHoopSizeText.setText(R.string.callaTia_no_hoop_selected);
        }
        else
        {
            mHoopSizeText.setText(hoop.getSewingAreaSize());
        }
    }

    /**
     * Moves the handles to four screen corners in the order top-left, top-right, bottom-right,
     * bottom-left, then redraws the path from the handles' new positions. It does nothing with
     * fewer than four corners.
     */
    private void updateUnderlyingBoxPosition(ArrayList<PointF> corners)
    {
        if(corners == null || corners.size() < 4)
        {
            return; //We don't have sufficient number of corners for drawing a rectangle
        }

        mBoxTopLeft.setX(corners.get(0).x);
        mBoxTopLeft.setY(corners.get(0).y);

        mBoxTopRight.setX(corners.get(1).x);
        mBoxTopRight.setY(corners.get(1).y);

        mBoxBottomRight.setX(corners.get(2).x);
        mBoxBottomRight.setY(corners.get(2).y);

        mBoxBottomLeft.setX(corners.get(3).x);
        mBoxBottomLeft.setY(corners.get(3).y);

        // The last two arguments are 0 here. A drag passes the dragged handle's position in them
        // instead.
        mBackgroundCanvas.updateBoxPath(  mBoxTopLeft.getX(), mBoxTopLeft.getY(),
                mBoxTopRight.getX(), mBoxTopRight.getY(),
                mBoxBottomRight.getX(), mBoxBottomRight.getY(),
                mBoxBottomLeft.getX(), mBoxBottomLeft.getY(),
                0,0);
    }

    /**
     * Drags a corner handle. The whole gesture is consumed, and the algorithm reruns on ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (mCancelAllTouchEvents)
            return false;
        float x = 0;
        float y = 0;

        final int action = event.getAction();
        // Handles use raw screen coordinates because coordinates local to a handle would shift as
        // the handle itself moves during the drag. Container touches stay in local coordinates,
        // which is fine since the container does not move.
        if (v.getId() == R.id.box_top_left || v.getId() == R.id.box_top_right || v.getId() == R.id.box_bottom_left || v.getId() == R.id.box_bottom_right) {
            x = event.getRawX();
            y = event.getRawY();
        }
        else{
            x = event.getX();
            y = event.getY();
        }

        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {

                // Hide all UI while the user drags a corner
                animationHideUI();

                mUserHasInteractedWithCorners = true;

                // A touch on the container picks the handle whose center is nearest, so the user
                // need not hit the small handle itself.
                if (v.getId() == R.id.imageContainer)
                {
                    // The corner views are laid out by now; at initViews their size was still 0.
                    mBoxW = mBoxTopLeft.getWidth() / 2;
                    mBoxH = mBoxTopLeft.getHeight() / 2;
                    // Find box that is closest to the users touch coordinates
                    mCurrentClosestBox = setClosestBoxToUserTouch(event.getX(), event.getY());
                } else if (v.getId() == R.id.box_top_left)
                {
                    mCurrentClosestBox = mBoxTopLeft;
                } else if (v.getId() == R.id.box_top_right)
                {
                    mCurrentClosestBox = mBoxTopRight;
                } else if (v.getId() == R.id.box_bottom_left)
                {
                    mCurrentClosestBox = mBoxBottomLeft;
                } else if (v.getId() == R.id.box_bottom_right)
                {
                    mCurrentClosestBox = mBoxBottomRight;
                }

                // On ACTION_DOWN this is normally id 0. actionDown relies on that to start
                // tracking.
                mActivePointerId = event.getPointerId(0);
                actionDown(mCurrentClosestBox, x, y);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // Moves are applied only for a single-finger gesture whose active pointer is at
                // index 0. Once actionDown has set the id to -1, findPointerIndex returns -1 and
                // every move is ignored.
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                if(pointerIndex == 0 && event.getPointerCount() == 1)
                {
                    actionMove(mCurrentClosestBox, x, y);
                }

                // The canvas flag is set on every move, even when no handle moved.
                // stopAlgorithmIfRunning clears it.
                mBackgroundCanvas.mZooming = true;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            {
                animationShowUI();
                actionCancel();
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                animationShowUI();
                actionUp();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                // Finds which pointer went up by shifting the pointer index out of the masked
                // action bits.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId)
                {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }

                // Whatever happened above, the drag ends here: with no handle and an id of -1,
                // later moves in this gesture do nothing. No algorithm run starts on this path.
                mCurrentClosestBox = null;
                mActivePointerId = -1;

                // Show all UI - stop zooming so we can see all options
                animationShowUI();

                break;
            }
        }

        // Returning true consumes ACTION_DOWN, so the same view gets the MOVE and UP events that
        // follow.
        return true;
    }

    /**
     * Sets the drag start only for pointer id 0. Any other id is reset to -1, so that gesture
     * never moves a handle.
     */
    private void actionDown(View v, float x, float y)
    {
        if (mActivePointerId == 0)
        {
            mLastTouchX = x;
            mLastTouchY = y;
        }

        if (mActivePointerId != 0)
        {
            mActivePointerId = -1;
        }
    }

    /**
     * Applies the change since the last event and stores the new position, so each move adds only
     * its own delta. Example: last (300,400), now (310,395) moves the handle by (10,-5).
     */
    private void actionMove(View v, float x, float y)
    {
        float dx = x - mLastTouchX;
        float dy = y - mLastTouchY;

        mLastTouchX = x;
        mLastTouchY = y;

        // onTouch never stores the container as the current handle; this check makes sure the
        // container itself is never moved.
        if(v != mImageContainer)
        {
            updateViewInConstraints(v, dx, dy);
        }
    }

    /**
     * Ending a drag reruns the algorithm with the corners the user left behind.
     */
    private void actionUp()
    {
        mCurrentClosestBox = null;
        mActivePointerId = -1;

        runAlgorithmAsync();
    }

    /**
     * A cancelled gesture ends the drag without rerunning the algorithm.
     */
    private void actionCancel()
    {
        mCurrentClosestBox = null;
        mActivePointerId = -1;
    }

    /**
     * Moves a handle by the delta, but keeps its top-left position within 0 and the fragment
     * root's width and height. Example: x 950 with dx 80 on a 1000-wide root gives 1030, which is
     * clamped to 1000; x 10 with dx -25 becomes 0. Only the top-left is clamped, so a handle can
     * reach past the right or bottom edge by its own size.
     */
    private void updateViewInConstraints(View v, float dx, float dy)
    {
        float x = v.getX() + dx;
        float y = v.getY() + dy;

        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;

        if(getView() != null)
        {
            if(x > getView().getWidth())
                x = getView().getWidth();

            if(x < 0)
                x = 0;

            if(y > getView().getHeight())
                y = getView().getHeight();

            if(y < 0)
                y = 0;
        }

        v.setX(x);
        v.setY(y);

        mBackgroundCanvas.updateBoxPath(  mBoxTopLeft.getX(), mBoxTopLeft.getY(),
                                          mBoxTopRight.getX(), mBoxTopRight.getY(),
                                          mBoxBottomRight.getX(), mBoxBottomRight.getY(),
                                          mBoxBottomLeft.getX(), mBoxBottomLeft.getY(),
                                          x, y);
    }

    /**
     * Checks top-left, top-right, bottom-left, bottom-right in that order using a strict
     * less-than, so on a tie the handle checked first wins.
     */
    private ImageView setClosestBoxToUserTouch(float x, float y)
    {
        ImageView box = mBoxTopLeft;

        float tempDist = calcDistTwoPoints(x, y, mBoxTopLeft.getX(), mBoxTopLeft.getY());
        float min = tempDist;

        tempDist = calcDistTwoPoints(x, y, mBoxTopRight.getX(), mBoxTopRight.getY());

        if (tempDist < min)
        {
            min = tempDist;
            box = mBoxTopRight;
        }

        tempDist = calcDistTwoPoints(x, y, mBoxBottomLeft.getX(), mBoxBottomLeft.getY());

        if (tempDist < min)
        {
            min = tempDist;
            box = mBoxBottomLeft;
        }

        tempDist = calcDistTwoPoints(x, y, mBoxBottomRight.getX(), mBoxBottomRight.getY());

        if (tempDist < min)
        {
            min = tempDist;
            box = mBoxBottomRight;
        }
        return box;
    }

    /**
     * Measures from the handle's center by adding half its size. Example: handle at (100,200) with
     * mBoxW and mBoxH of 20 has center (120,220); a touch at (150,260) gives sqrt(30*30 + 40*40) =
     * 50.
     */
    private float calcDistTwoPoints(float xPick, float yPick, float xPoint, float yPoint)
    {
        xPoint += mBoxW;
        yPoint += mBoxH;
        float diffx = xPick-xPoint;
        float diffy = yPick-yPoint;
        return (float) Math.sqrt((diffx*diffx) + (diffy*diffy));
    }

    /**
     * Starts a new run and ends any older one. The buttons and touches are blocked first, and the
     * run gets the box corners in mat bitmap pixels and the activity's hoop. With no mat data or
     * no valid hoop, a no-picture dialog is shown instead.
     */
    private void runAlgorithmAsync()
    {
        stopAlgorithmIfRunning();

        mAlgorithmProgressBar.setVisibility(View.VISIBLE);

        Hoop hoop = ((DesignPositioningActivity)getActivity()).mHoop;
        if(mMatFragmentTransactionData != null && hoop != null && hoop.getId() != -1)
        {
            Bitmap mat = mMatFragmentTransactionData.getBitmap();

            if(mat != null)
            {
                ArrayList<Point> points = mBackgroundCanvas.getPointInArray(new Rect(0,0, mat.getWidth(), mat.getHeight()));
                ((DesignPositioningActivity)getActivity()).mAlgorithmInterface.setHoop(hoop);
                mAlgorithmAsyncWorker = new AlgorithmAsyncWorker(mat, points, mAlgorithmAsyncWorkerListener, ((DesignPositioningActivity)getActivity()).mAlgorithmInterface, RESULT_IMAGE_HEIGHT);
                mAlgorithmAsyncWorker.execute();
            }
        }
        else
        {
            mAlgorithmProgressBar.setVisibility(View.INVISIBLE);

            // Show popup that there is no image
            GlobalMethods.showDialog(getActivity(), getString(R.string.dialog_no_picture_title), getString(R.string.dialog_no_picture_message));
        }

        // Without a picture no worker runs to enable the buttons again, so it is done here.
        if(mAlgorithmAsyncWorker == null)
        {
            activateButtons(true);
            mAlgorithmProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The old worker is cancelled and set to null, so runAlgorithmAsync can tell whether a new one
     * started. Buttons and touch handling stay off until a run finishes or runAlgorithmAsync turns
     * them back on.
     */
    private void stopAlgorithmIfRunning()
    {
        if(mAlgorithmAsyncWorker != null)
        {
            mAlgorithmAsyncWorker.cancel(true);
            mAlgorithmAsyncWorker = null;
        }

        activateButtons(false);
        mAlgorithmProgressBar.setVisibility(View.INVISIBLE);
        mBackgroundCanvas.mZooming = false;
    }

    // Listener that will return the parsed result from algorithm
    private AlgorithmAsyncWorker.AlgorithmAsyncWorkerListener mAlgorithmAsyncWorkerListener = new AlgorithmAsyncWorker.AlgorithmAsyncWorkerListener()
    {
        @Override
        public void OnFinishedProcessing(DesignPlacementResult algorithmResult,  long algorithmTime)
        {
            // The result is stored only while attached to an activity. resultCode 0 keeps the
            // result and any other code clears it, so Done then shows the camera popup. Buttons
            // are re-enabled either way.
            if(getActivity() != null)
            {
                if (algorithmResult.resultCode == 0)
                {
                    ((DesignPositioningActivity)getActivity()).mCurrentAlgorithmResult = algorithmResult;
                }
                else
                {
                    ((DesignPositioningActivity)getActivity()).mCurrentAlgorithmResult = null;
                }

                mCallback.stopCameraEvent();
            }

            // Buttons and touch handling come back here, after a run completes (or in
            // runAlgorithmAsync when no run can start).
            activateButtons(true);
            mAlgorithmProgressBar.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Update the icon in the change hoop button with according colors when the state is selected ot not.
     * If the button is active the "click" effekt will show and the texts / icon will be white.
     *
     * @param activateButton True = Will make the button in active mode. False = Button will look normal.
     */
    private void setChangeHoopButtonState(boolean activateButton)
    {
        // Change icon and text to white on the pressed background
        if (activateButton == true)
        {
            mChangeHoopButton.setBackground(getResources().getDrawable(R.drawable.hoop_selection_cell_bg_down));
            mHoopIcon.setImageResource(R.drawable.icon_hoop_white);

            mHoopSizeText.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            // Make normal mode on the button
            mChangeHoopButton.setBackground(getResources().getDrawable(R.drawable.hoop_selection_cell_bg_up));
            mHoopIcon.setImageResource(R.drawable.icon_hoop_black);
            mHoopSizeText.setTextColor(getResources().getColor(R.color.black));
        }

        // Setting a background can replace the view's padding with the drawable's own, so padding
        // is set again each time: 5dp on left, top and bottom and 15dp on the right.
        int leftPadding = (int) GlobalMethods.dpToPixels(5.0f, getResources().getDisplayMetrics());
        int rightPadding = (int) GlobalMethods.dpToPixels(15.0f, getResources().getDisplayMetrics());
        mChangeHoopButton.setPadding(leftPadding, leftPadding, rightPadding, leftPadding);
    }

    /**
     * Fades the three controls out over 300 ms only if the back button is visible. Their
     * visibility is left unchanged. All three start from the back button's current alpha.
     */
    private void animationHideUI()
    {
        if(mBackButton.getVisibility() == View.VISIBLE)
        {
            ObjectAnimator ani1 = ObjectAnimator.ofFloat(mBackButton, "alpha", mBackButton.getAlpha(),0f);
            ObjectAnimator ani2 = ObjectAnimator.ofFloat(mBoxPlacementDone, "alpha", mBackButton.getAlpha(), 0f);
            ObjectAnimator ani3 = ObjectAnimator.ofFloat(mChangeHoopButton, "alpha", mBackButton.getAlpha(), 0f);

            AnimatorSet set = new AnimatorSet();
            set.play(ani1).with(ani2).with(ani3);
            set.setDuration(300);
            set.start();
        }
    }

    /**
     * Makes the controls visible and fades them to full opacity over 300 ms, starting from the
     * back button's alpha. It is called on every up, cancel and pointer-up.
     */
    private void animationShowUI()
    {
        mBackButton.setVisibility(View.VISIBLE);
        mBoxPlacementDone.setVisibility(View.VISIBLE);
        mChangeHoopButton.setVisibility(View.VISIBLE);

        ObjectAnimator ani1 = ObjectAnimator.ofFloat(mBackButton, "alpha", mBackButton.getAlpha(),1f);
        ObjectAnimator ani2 = ObjectAnimator.ofFloat(mBoxPlacementDone, "alpha", mBackButton.getAlpha(),1f);
        ObjectAnimator ani3 = ObjectAnimator.ofFloat(mChangeHoopButton, "alpha", mBackButton.getAlpha(), 1f);

        AnimatorSet set = new AnimatorSet();
        set.play(ani1).with(ani2).with(ani3);
        set.setDuration(300);
        set.start();
    }

    /**
     * Enables or disables the three buttons and sets the touch gate the opposite way, so the
     * corners cannot be dragged while the buttons are off.
     */
    private void activateButtons(boolean active)
    {
        if(active == true)
        {
            mBoxPlacementDone.setEnabled(true);
            mChangeHoopButton.setEnabled(true);
            mBackButton.setEnabled(true);
            mCancelAllTouchEvents = false;
        }
        else
        {
            mBoxPlacementDone.setEnabled(false);
            mChangeHoopButton.setEnabled(false);
            mBackButton.setEnabled(false);
            mCancelAllTouchEvents = true;
        }
    }
}
