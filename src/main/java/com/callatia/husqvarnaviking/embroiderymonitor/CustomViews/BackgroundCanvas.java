package com.callatia.husqvarnaviking.embroiderymonitor.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.SurfaceView;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Hoop;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * Draws a dimmed overlay across the display with a quadrilateral hole whose four corners are
 * marked by circles. While mZooming is true, it also draws a circular magnifier showing mBitmap
 * enlarged around the touch point. updateBoxPath turns four unordered points into top-left,
 * top-right, bottom-right and bottom-left corners and rebuilds the outline.
 * setCornersToHoopAspectRatio places a centred rectangle shaped like a hoop. getPointInArray and
 * convertImagePointsToScreenPoints map the corners between display and image coordinates. mBitmap
 * must be set before mZooming is turned on, since onDraw scales it on every zoomed frame.
 */
public class BackgroundCanvas extends SurfaceView {

    Context mContext;
    private PointF mTopL, mTopR, mBotR, mBotL;
    private Path mCornerPath;
    private Paint mPathPaint;
    private Paint mBackgroundPaint,mCirclePaint,mTextPaint;
    private int mDisplayWidth, mDisplayHeight;
    /**
     * Radius of the grey corner circles, 3.5% of the display width; for example, 37.8 px on a
     * 1080-px-wide display.
     */
    public float CIRCLE_SIZE;
    /**
     * Stroke width of the outline and radius of the white centre dots, 0.45% of the width; for
     * example, 4.86 px at 1080 px.
     */
    public float LINE_WIDTH;
    public float ZOOM_SIZE;
    public boolean mZooming = false;
    private boolean mMoveMagnifier = false;

    /**
     * Last touch position given to updateBoxPath, in display pixels; the magnifier centres on it.
     */
    public PointF mZoomPos;


    private Matrix mMatrix;

    private BitmapShader mShader;

    private Paint mPaint;

    public Bitmap mBitmap;


    public BackgroundCanvas(Context context, int displayWidth, int displayHeight) {
        super(context);

        mContext = context;

        setBackgroundColor(Color.TRANSPARENT);
        // With a transparent background, placing the surface above the window lets the overlay be
        // drawn over other content.
        setZOrderOnTop(true);

        mTopL = new PointF(0, 0);
        mTopR = new PointF(0, 0);
        mBotR = new PointF(0, 0);
        mBotL = new PointF(0, 0);

        mCornerPath = new Path();
        mPathPaint = new Paint();
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;

        CIRCLE_SIZE = 0.035f * mDisplayWidth;
        LINE_WIDTH = 0.0045f * mDisplayWidth;
        ZOOM_SIZE = 0.035f * mDisplayWidth;
        float zoom_size_converted = GlobalMethods.dpToPixels(ZOOM_SIZE, getResources().getDisplayMetrics());
        // When the dp conversion returns the value unchanged, the radius is doubled instead;
        // otherwise the converted value is used.
        if(zoom_size_converted == ZOOM_SIZE)
            ZOOM_SIZE = 2* zoom_size_converted;
        else
            ZOOM_SIZE = zoom_size_converted;

        // Paint for the background
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.BLACK);
        // Alpha 99 of 255 is about 39% opacity, so content under the overlay stays visible.
        mBackgroundPaint.setAlpha(99);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(mContext.getResources().getColor(R.color.callaTia_design_positioning_background));
        mCirclePaint.setAlpha(99);

        // Paint for the quadrilateral
        mPathPaint.setAntiAlias(true);
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.MITER);
        mPathPaint.setStrokeWidth(LINE_WIDTH);
        mPathPaint.setAlpha(99);


        // Things needed for magnified view
        mZoomPos = new PointF(0,0);
        mMatrix = new Matrix();
        mPaint = new Paint();

        mTopL = new PointF(0, 0);
        mTopR = new PointF(0, 0);
        mBotR = new PointF(0, 0);
        mBotL = new PointF(0, 0);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(40);
        
    }

    /**
     * Corners are returned in the order top-left, top-right, bottom-right, bottom-left, scaled
     * from the display size to image_size and truncated to whole pixels. For example, with a
     * 1080x1920 display and a 540x960 image, a corner at (200,400) becomes (100,200).
     */
    public ArrayList<Point> getPointInArray(Rect image_size) {
        ArrayList<Point> res_array = new ArrayList<>();

        // Rectangle for current Canvas with chosen Corners
        Rect current_size = new Rect(0, 0, mDisplayWidth, mDisplayHeight);
        res_array.add(new Point(convertPointInRectToRect(mTopL, current_size, image_size)));
        res_array.add(new Point(convertPointInRectToRect(mTopR, current_size, image_size)));
        res_array.add(new Point(convertPointInRectToRect(mBotR, current_size, image_size)));
        res_array.add(new Point(convertPointInRectToRect(mBotL, current_size, image_size)));

        return res_array;
    }

    /**
     * This is the reverse of getPointInArray: the first four points are scaled from image_size to
     * the display. Fewer than four points give an empty list, and extra points are ignored.
     * Results are whole pixels, because the conversion truncates to int.
     */
    public ArrayList<PointF> convertImagePointsToScreenPoints(ArrayList<PointF> oldPoints, Rect image_size) {
        ArrayList<PointF> res_array = new ArrayList<>();

        if ( oldPoints.size() < 4 ) {
            return res_array;
        }


        // Rectangle for current Canvas with chosen Corners
        Rect current_size = new Rect(0, 0, mDisplayWidth, mDisplayHeight);
        res_array.add(new PointF(convertPointInRectToRect(oldPoints.get(0), image_size, current_size)));
        res_array.add(new PointF(convertPointInRectToRect(oldPoints.get(1), image_size, current_size)));
        res_array.add(new PointF(convertPointInRectToRect(oldPoints.get(2), image_size, current_size)));
        res_array.add(new PointF(convertPointInRectToRect(oldPoints.get(3), image_size, current_size)));

        return res_array;
    }

    /**
     * Only widths and heights are used; the rectangles' x and y offsets do not shift the point.
     * The int cast truncates toward zero.
     */
    private Point convertPointInRectToRect( PointF old_point, Rect rect_1 , Rect rect_2 ) {
        float factor_x = (float)rect_2.width / (float)rect_1.width;
        float factor_y = (float)rect_2.height / (float)rect_1.height;
        return new Point( (int) ( factor_x * old_point.x ), (int) ( factor_y * old_point.y ));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path background = new Path();
        background.moveTo(0, 0);
        background.lineTo(mDisplayWidth, 0);
        background.lineTo(mDisplayWidth, mDisplayHeight);
        background.lineTo(0, mDisplayHeight);
        background.lineTo(0, 0);

        // The display rectangle and the corner path overlap inside the quadrilateral. EVEN_ODD
        // leaves that doubly covered area unfilled, which cuts the hole.
        background.setFillType(Path.FillType.EVEN_ODD);
        background.addPath(mCornerPath);

        // First draw the grey background
        canvas.drawPath(background, mBackgroundPaint);

        // Then the hole and the border line
        canvas.drawPath(mCornerPath, mPathPaint);

        // Then the 4 grey circles
        canvas.drawCircle(mTopL.x, mTopL.y, CIRCLE_SIZE, mCirclePaint);
        canvas.drawCircle(mTopR.x, mTopR.y, CIRCLE_SIZE, mCirclePaint);
        canvas.drawCircle(mBotR.x, mBotR.y, CIRCLE_SIZE, mCirclePaint);
        canvas.drawCircle(mBotL.x, mBotL.y, CIRCLE_SIZE, mCirclePaint);

        // Then 4 white circles in the middle of the grey circles
        canvas.drawCircle( mTopL.x, mTopL.y, LINE_WIDTH, mTextPaint );
        canvas.drawCircle( mTopR.x, mTopR.y, LINE_WIDTH, mTextPaint );
        canvas.drawCircle( mBotR.x, mBotR.y, LINE_WIDTH, mTextPaint );
        canvas.drawCircle( mBotL.x, mBotL.y, LINE_WIDTH, mTextPaint );

        // Draw the static ZOOMED IN view + circle border
        if ( mZooming == true) {

            // The if-case below decides if the ZOOM effect is on the left or right
            if ( mZoomPos.x > mDisplayWidth * 0.5 && mZoomPos.y < mDisplayHeight * 0.5 ) {
                mMoveMagnifier = true;
            }
            else {
                mMoveMagnifier = false;
            }

            // A new bordered copy is made on every zoomed frame. CLAMP repeats the edge pixels
            // beyond the bitmap, so the 1-px black frame makes the area past the image appear
            // black.
            mShader = new BitmapShader(addBlackBorderToBitmap(mBitmap, 1), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            zoomInToo(canvas, mMoveMagnifier);

            // Keep redrawing while zooming
            invalidate();
        }
        else {
            buildDrawingCache();
        }
    }

    /**
     * Scales the bitmap to the display size minus the border on each side and centres it on a
     * black bitmap of the full display size. With size 1 on a 1080x1920 display, the image is
     * 1078x1918 and is drawn at (1,1).
     */
    private Bitmap addBlackBorderToBitmap(Bitmap bitmap , int size) {
        int bw = mDisplayWidth - size*2;
        int bh = mDisplayHeight - size*2;
        Bitmap bitmapWithoutBorder = Bitmap.createScaledBitmap(bitmap,bw,bh,true);

        Bitmap bitmapWithBorder = Bitmap.createBitmap(mDisplayWidth,mDisplayHeight,bitmapWithoutBorder.getConfig());
        Canvas canvas = new Canvas(bitmapWithBorder);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmapWithoutBorder,size,size,null);

        return bitmapWithBorder;
    }

    /**
     * Corners are assigned greedily: the point nearest (0,0) becomes top-left, the nearest
     * remaining point to the top-right display corner becomes top-right, the nearest to the
     * bottom-right corner becomes bottom-right, and the last point becomes bottom-left. Crossed
     * edges are then untangled. absX and absY become the magnifier focus. The corner fields hold
     * new PointF objects, so callers' points are not shared.
     */
    public void updateBoxPath(float x1, float y1, float x2, float y2,
                              float x3, float y3, float x4, float y4,
                              float absX, float absY) {
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(x1, y1));
        points.add(new PointF(x2, y2));
        points.add(new PointF(x3, y3));
        points.add(new PointF(x4, y4));

        int index = getIndexOfBoxClosestToCorner(new PointF(0, 0), points);
        mTopL = points.get(index);
        points.remove(index);

        index = getIndexOfBoxClosestToCorner(new PointF(mDisplayWidth, 0), points);
        mTopR = points.get(index);
        points.remove(index);

        index = getIndexOfBoxClosestToCorner(new PointF(mDisplayWidth, mDisplayHeight), points);
        mBotR = points.get(index);
        points.remove(index);

        // The last remaining one is the bottom left corner
        mBotL = points.get(0);

        // If the top edge crosses the bottom edge, the outline would be a bow-tie; swapping
        // top-left with bottom-left removes the crossing.
        if (linesIntersect(mTopL, mTopR, mBotL, mBotR))
            switchLeftPoints();

        // This check runs on the corners as left by the previous swap. If the left and right edges
        // cross, bottom-left and bottom-right are swapped.
        if (linesIntersect(mTopL, mBotL, mTopR, mBotR))
            switchBottomPoints();

        mCornerPath = new Path();

        mCornerPath.moveTo(mTopL.x, mTopL.y);
        mCornerPath.lineTo(mTopR.x, mTopR.y);
        mCornerPath.lineTo(mBotR.x, mBotR.y);
        mCornerPath.lineTo(mBotL.x, mBotL.y);
        mCornerPath.lineTo(mTopL.x, mTopL.y);

        // Saving the X,Y position of the click to display magnified view
        mZoomPos.x = absX;
        mZoomPos.y = absY;

        invalidate();
    }
    
    private void switchLeftPoints() {
        PointF temp = new PointF(mTopL.x, mTopL.y);
        mTopL = new PointF(mBotL.x, mBotL.y);
        mBotL = temp;
    }

    /**
     * Draws the magnifier at 15% or 85% of the width and 10% of the height. It scales the image 2x
     * about the touch point. The shader holds mBitmap scaled to the display size, so when the
     * display size matches the canvas size the scale is 1, and the touch point lands on the circle
     * centre. A white centre dot and an outline ring are drawn on top.
     */
    private void zoomInToo(Canvas canvasLowerRight, boolean moveMagnifierLeft) {
        int circleX, circleY;

        float scaleX = (float) mDisplayWidth / canvasLowerRight.getWidth();
        float scaleY = (float) mDisplayHeight / canvasLowerRight.getHeight();

        // the Y position of the circle is fixed
        circleY = (int) (mDisplayHeight * 0.1);
        // the X position of the magnifier glass differs
        if (moveMagnifierLeft)
            circleX = (int) (mDisplayWidth * 0.15);
        else
            circleX = (int) (mDisplayWidth * 0.85);


        mMatrix.reset();
        // Scaling about the touch point keeps that point fixed. The translation then moves it onto
        // the magnifier centre. For example, on a 1080x1920 canvas with a touch at (500,800) and
        // the right-hand magnifier at (918,192), the shift is (418,-608).
        mMatrix.postScale(2, 2, mZoomPos.x, mZoomPos.y);
        mMatrix.postTranslate(circleX - mZoomPos.x*scaleX, circleY - mZoomPos.y*scaleY);

        mPaint = new Paint();
        mPaint.setShader(mShader);
        // The local matrix moves the shader's image, so the filled circle shows the enlarged area,
        // not the bitmap at its normal position.
        mPaint.getShader().setLocalMatrix(mMatrix);

        Paint ringPaint = new Paint();
        ringPaint.setColor(mContext.getResources().getColor(R.color.callaTia_design_positioning_background));
        ringPaint.setStrokeWidth(4);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);

        canvasLowerRight.drawCircle(circleX, circleY, ZOOM_SIZE, mPaint);
        canvasLowerRight.drawCircle(circleX, circleY, LINE_WIDTH, mTextPaint);
        canvasLowerRight.drawCircle(circleX, circleY, ZOOM_SIZE, ringPaint);
    }

    private void switchBottomPoints() {
        PointF temp = new PointF(mBotR.x, mBotR.y);
        mBotR = new PointF(mBotL.x, mBotL.y);
        mBotL = temp;
    }

    /**
     * Returns -1 for a null or empty list, or when every point is at least 999999 away. Because
     * the comparison is strict, ties keep the earlier index.
     */
    private int getIndexOfBoxClosestToCorner(PointF cornerPoint, List<PointF> cornerPointList) {
        int closestIndex = -1, index = 0;
        if (cornerPointList == null || cornerPointList.size() < 1)
            return closestIndex;

        float closestDistance = 999999;
        for (PointF temp : cornerPointList) {
            float distance = calcDistTwoPoints(temp, cornerPoint);
            if (distance < closestDistance) {
                closestIndex = index;
                closestDistance = distance;
            }
            index++;
        }
        return closestIndex;
    }

    /**
     * Euclidean distance.
     */
    private float calcDistTwoPoints(PointF a, PointF b) {
        return (float) Math.sqrt((b.x - a.x)*(b.x - a.x) +
                (b.y - a.y)*(b.y - a.y));
    }

    // Segment intersection test for AB and CD using cross products
    boolean linesIntersect(PointF a, PointF b,
                           PointF c, PointF d) {
        PointF AC = new PointF(c.x - a.x, c.y - a.y);
        PointF AB = new PointF(b.x - a.x, b.y - a.y);
        PointF CD = new PointF(d.x - c.x, d.y - c.y);

        float ACxAB = (AC.x * AB.y) - (AC.y * AB.x);
        float ACxCD = (AC.x * CD.y) - (AC.y * CD.x);
        float ABxCD = (AB.x * CD.y) - (AB.y * CD.x);

        // A zero AC×AB means C lies on the line through A and B. In that case the result is
        // whether C's x or y falls strictly between those of A and B.
        if (ACxAB==0) {
            return ((c.x-a.x<0) != (c.x-b.x<0) ||
                    (c.y-a.y<0) != (c.y-b.y<0) );
        }

        // A zero AB×CD means the segments are parallel, which is treated as no crossing.
        if (ABxCD==0)
            return false;

        float ABxCDr = 1f / ABxCD;
        // s is the fraction along AB and t the fraction along CD at which the lines meet; both
        // within [0,1] means the segments touch, endpoints included. For A(0,0), B(2,2), C(0,2),
        // D(2,0): AC×AB=-4, AC×CD=-4, AB×CD=-8, so s=t=0.5 and the result is true.
        float s = ACxCD * ABxCDr;
        float t = ACxAB * ABxCDr;

        return (s >= 0 && s <= 1 && t >= 0 && t <= 1);
    }

    public ArrayList<PointF> setCornersToHoopAspectRatio(Hoop new_hoop) {

        // One circle diameter is reserved in each dimension so that the corner circles fit on
        // screen. The (int) casts truncate; a CIRCLE_SIZE of 37.8 reserves 75 px.
        int allowed_height = mDisplayHeight- (int) (CIRCLE_SIZE*2);
        int allowed_width = mDisplayWidth- (int) (CIRCLE_SIZE*2);
        float camera_aspect_ratio = (float)allowed_height / (float)allowed_width;

        float hoop_width = (float) new_hoop.getWidthInMillimeter();
        float hoop_height = (float) new_hoop.getHeightInMillimeter();
        float hoop_aspect_ratio = hoop_height / hoop_width;

        Rect hoop_rect;

        // Both ratios are height divided by width. For example, on a 1080x1920 display the allowed
        // area is 1005x1845, a ratio of about 1.84; a 200x140 mm hoop has a ratio of 0.7, so the
        // rectangle is 1005 wide, 703 high and starts at a top of 570.
        if ( camera_aspect_ratio > hoop_aspect_ratio ) {
            // hoop is wider then camera screen and set according to camera width
            float rect_height = (float)allowed_width * hoop_aspect_ratio;
            int rect_width = allowed_width;
            int rect_top = (int)(((float)allowed_height - rect_height) / 2.0f);
            int rect_left = 0;
            hoop_rect = new Rect( rect_left , rect_top , rect_width , (int)rect_height );
        }
        else {
            // hoop is more squeezed then camera screen and set according to camera height
            int rect_height = allowed_height;
            float rect_width = (float)allowed_height / hoop_aspect_ratio;
            int rect_top = 0;
            int rect_left = (int)(((float)allowed_width - rect_width) / 2.0f);
            hoop_rect = new Rect( rect_left , rect_top , (int)rect_width , rect_height );
        }

        // The rectangle is shifted by one circle radius, so the example above gets corners from
        // (37.8,607.8) to (1042.8,1310.8).
        float rect_left = hoop_rect.x + CIRCLE_SIZE;
        float rect_top = hoop_rect.y + CIRCLE_SIZE;
        float rect_right = rect_left + hoop_rect.width;
        float rect_bottom = rect_top + hoop_rect.height;

        ArrayList<PointF> new_points = new ArrayList<>();
        new_points.add(new PointF(rect_left,rect_top));
        new_points.add(new PointF(rect_right, rect_top));
        new_points.add(new PointF(rect_right, rect_bottom));
        new_points.add(new PointF(rect_left, rect_bottom));

        // The corners are applied with a zoom focus of (0,0). The returned list is separate from
        // the drawn corners, so changing it does not move the outline.
        updateBoxPath(new_points.get(0).x,new_points.get(0).y,new_points.get(1).x,new_points.get(1).y,new_points.get(2).x,new_points.get(2).y,new_points.get(3).x,new_points.get(3).y, 0,0);
        return new_points;
    }

}
