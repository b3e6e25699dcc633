package com.calravel.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging: a long press picks a row up, its picture follows the
 * finger (the list scrolls near its top and bottom edges) and lifting the finger drops it on the
 * row under it. The drag listener is told when a drag starts, moves and stops, the drop listener
 * where the row was dropped.
 */
public class DragAndDropListView extends ListView {
    private final GestureDetector mGestureDetector;
    private final Paint mDragPaint = new Paint();

    private DropListener mDropListener;
    private DragListener mDragListener;

    private boolean mDragging;
    private Bitmap mDragBitmap;
    private View mDragView;
    private int mStartPosition;
    private int mDragPosition;
    private int mDragY;
    private int mTouchOffsetY;

    public DragAndDropListView(Context context) {
        this(context, null);
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(180);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag((int) e.getX(), (int) e.getY());
            }
        });
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    /**
     * Every touch goes through the long-press detector first; once a drag has started the list
     * itself gets no more of the gesture (it is told the gesture was cancelled).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            mGestureDetector.onTouchEvent(ev);
            if (!mDragging) return super.dispatchTouchEvent(ev);
        }
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag(x, y);
                stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        return true;
    }

    private void startDrag(int x, int y) {
        final int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) return;
        final View item = getChildAt(position - getFirstVisiblePosition());
        if (item == null || item.getWidth() == 0 || item.getHeight() == 0) return;

        mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(mDragBitmap));
        mTouchOffsetY = y - item.getTop();
        mStartPosition = mDragPosition = position;
        mDragY = y;
        mDragView = item;
        mDragging = true;
        final MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (mDragListener != null) mDragListener.onStartDrag(item);
        invalidate();
    }

    private void drag(int x, int y) {
        mDragY = y;
        final int position = pointToPosition(x, y);
        if (position != INVALID_POSITION) mDragPosition = position;

        final int edge = getHeight() / 6;
        if (y < edge) {
            smoothScrollBy(-(edge - y) / 2 - 1, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy((y - getHeight() + edge) / 2 + 1, 0);
        }
        if (mDragListener != null) mDragListener.onDrag(x, y, this);
        invalidate();
    }

    private void stopDrag(boolean drop) {
        mDragging = false;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        final View dragView = mDragView;
        mDragView = null;
        if (mDragListener != null) mDragListener.onStopDrag(dragView);
        if (drop && mDropListener != null && mDragPosition != mStartPosition) {
            mDropListener.onDrop(mStartPosition, mDragPosition);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mTouchOffsetY, mDragPaint);
        }
    }
}
