// Stand-in for SmartRefreshLayout 1.x: a pull-to-refresh / pull-to-load layout around its one content child.
// Pulling the content down while it is at its top sets Refreshing and calls the refresh listener; pulling it up
// while it is at its end sets Loading and calls the load-more listener; finishRefresh/finishLoadMore return to None.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * In this stub the content and its header and footer jump to each new offset through
 * setTranslationY, with no rebound animation. finishRefresh and finishLoadMore drop straight back
 * to None, and the states have no refresh-finished or load-finished step. The library's 1.x layout
 * animates the spinner back and passes through a finished state before returning to None.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private final int touchSlop;
    private View content;
    private ClassicsHeader header;
    private ClassicsFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private RefreshState state = RefreshState.None;
    private boolean enableRefresh = true;
    private float downY;
    /** 1 while the content is pulled down, -1 while pulled up, 0 otherwise. */
    private int dragging;
    private float spinner;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
    }

    public void setRefreshHeader(ClassicsHeader header) {
        removeView(this.header);
        this.header = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRefreshFooter(ClassicsFooter footer) {
        removeView(this.footer);
        this.footer = footer;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
    }

    public RefreshState getState() {
        return state;
    }

    @Override
    public void finishRefresh() {
        if (state == RefreshState.Refreshing) {
            // Snaps back at once. The library's finishRefresh instead shows the finished state and
            // then animates the rebound.
            moveTo(0);
            setState(RefreshState.None);
        }
    }

    @Override
    public void finishLoadMore() {
        if (state == RefreshState.Loading) {
            moveTo(0);
            setState(RefreshState.None);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == content) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                width = child.getMeasuredWidth();
                height = child.getMeasuredHeight();
            } else {
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        if (content != null) {
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        if (header != null) {
            header.layout(0, -header.getMeasuredHeight(), width, 0);
        }
        if (footer != null) {
            footer.layout(0, height, width, height + footer.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging == 0) {
            dragging = direction(event.getY() - downY);
        }
        return dragging != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (dragging == 0) {
                    dragging = direction(dy);
                }
                if (dragging > 0) {
                    moveTo(Math.max(0, dy) / 2);
                    setState(spinner >= threshold(header) ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else if (dragging < 0) {
                    moveTo(Math.min(0, dy) / 2);
                    setState(-spinner >= threshold(footer) ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            default:
        }
        return true;
    }

    /** The pull a move of dy may start: down at the top, up at the end, none while a refresh or load runs. */
    private int direction(float dy) {
        if (state != RefreshState.None || content == null || Math.abs(dy) <= touchSlop) {
            return 0;
        }
        if (dy > 0 && enableRefresh && !content.canScrollVertically(-1)) {
            return 1;
        }
        if (dy < 0 && !content.canScrollVertically(1)) {
            return -1;
        }
        return 0;
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            moveTo(threshold(header));
            setState(RefreshState.Refreshing);
            if (refreshListener != null) {
                refreshListener.onRefresh(this);
            }
        } else if (state == RefreshState.ReleaseToLoad) {
            moveTo(-threshold(footer));
            setState(RefreshState.Loading);
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore(this);
            }
        } else if (dragging != 0) {
            moveTo(0);
            setState(RefreshState.None);
        }
        dragging = 0;
    }

    private int threshold(View edge) {
        return edge != null ? edge.getHeight() : (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void moveTo(float offset) {
        spinner = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    private void setState(RefreshState newState) {
        state = newState;
        if (header != null) {
            header.onStateChanged(newState);
        }
        if (footer != null) {
            footer.onStateChanged(newState);
        }
    }
}
