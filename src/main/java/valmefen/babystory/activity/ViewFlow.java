/*
 * Shows one adapter view at a time, cycling through the first getViewsCount() positions with
 * wrap-around. Every position change goes through showView, which asks the adapter for the view
 * (passing the current one for reuse), swaps the single child only when a different view comes
 * back, and notifies the FlowIndicator. Auto-advance posts autoFlowRunnable on a Handler every
 * timeSpan ms, and snapToScreen reschedules after each switch, so a swipe or setSelection restarts
 * the delay. Horizontal drags beyond the touch slop are taken from the children and turned into
 * next or previous on finger up.
 */
package valmefen.babystory.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * 循环显示广告的控件：每次显示适配器的一个视图，启动自动播放后每隔timeSpan毫秒切到下一个，左右滑动也可切换
 */
public class ViewFlow extends AdapterView<Adapter> {

	private Adapter mAdapter;
	private View mCurrentView;
	/**
	 * Position last shown; it survives adapter changes and is wrapped by the observer when the
	 * count shrinks.
	 */
	private int mCurrentAdapterIndex = 0;
	/**
	 * 循环界面数量，0表示适配器的全部视图
	 */
	private int mSideBuffer = 0;
	private FlowIndicator mIndicator;

	/**
	 * Delay in milliseconds between automatic switches; it is read only when a post is scheduled,
	 * so a change applies from the next scheduling.
	 */
	private long timeSpan = 3000;
	/**
	 * Set only by startAutoFlowTimer; while false, scheduleAutoFlow only removes pending posts.
	 */
	private boolean autoFlow = false;
	private Handler handler = new Handler();

	/**
	 * Minimum horizontal travel in pixels before a movement counts as a swipe.
	 */
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mSwiping = false;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			int count = getViewsCount();
			// Keeps the position within range when data shrinks, e.g. index 4 with 3 items shows
			// item 1.
			showView(count > 0 ? mCurrentAdapterIndex % count : 0);
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private Runnable autoFlowRunnable = new Runnable() {
		public void run() {
			int count = getViewsCount();
			if (count > 0) {
				// Advances with wrap-around, e.g. from 2 of 3 to 0; snapToScreen then posts the
				// next step.
				snapToScreen((mCurrentAdapterIndex + 1) % count);
			} else {
				// With nothing to show it still reposts, so flowing resumes once items arrive.
				scheduleAutoFlow();
			}
		}
	};

	/**
	 * 切换视图的监听
	 */
	public interface ViewSwitchListener {
		/**
		 * @param view - 切换后显示的视图
		 * @param position - 该视图在适配器中的位置
		 */
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		removeAllViewsInLayout();
		// Nulling the current view means the new adapter gets null as its reuse view rather than a
		// view the old adapter made.
		mCurrentView = null;
		showView(0);
	}

	/**
	 * 设置循环界面数量
	 */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
		int count = getViewsCount();
		showView(count > 0 ? mCurrentAdapterIndex % count : 0);
	}

	/**
	 * 参与循环的视图数量
	 */
	public int getViewsCount() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// A positive mSideBuffer caps the cycle, e.g. 3 with 5 items cycles through 0..2; 0 or
		// less uses every item.
		return mSideBuffer > 0 ? Math.min(mSideBuffer, count) : count;
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		// After handing itself to the indicator, it reports any view already showing so the
		// indicator starts in step.
		mIndicator.setViewFlow(this);
		if (mCurrentView != null) {
			mIndicator.onSwitched(mCurrentView, mCurrentAdapterIndex);
		}
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		autoFlow = true;
		scheduleAutoFlow();
	}

	private void scheduleAutoFlow() {
		// Clearing a pending post first keeps at most one advance queued.
		handler.removeCallbacks(autoFlowRunnable);
		if (autoFlow) {
			handler.postDelayed(autoFlowRunnable, timeSpan);
		}
	}

	@Override
	public View getSelectedView() {
		return mCurrentView;
	}

	@Override
	public int getSelectedItemPosition() {
		// Reports INVALID_POSITION when nothing is shown, since mCurrentAdapterIndex is reset to 0
		// even when empty.
		return mCurrentView == null ? INVALID_POSITION : mCurrentAdapterIndex;
	}

	/**
	 * 显示指定位置的视图，位置按循环数量取模
	 */
	@Override
	public void setSelection(int position) {
		int count = getViewsCount();
		if (count > 0) {
			// Positions past the end wrap, e.g. 7 with 3 items selects 1; with no items the call
			// does nothing.
			snapToScreen(position % count);
		}
	}

	private void snapToScreen(int position) {
		showView(position);
		// Restarts the delay so the next automatic switch comes a full timeSpan after any switch.
		scheduleAutoFlow();
	}

	private void showView(int position) {
		int count = getViewsCount();
		// With no items, the child is cleared and the index reset so later data starts at 0.
		if (count <= 0) {
			removeAllViewsInLayout();
			mCurrentView = null;
			mCurrentAdapterIndex = 0;
			requestLayout();
			return;
		}
		int oldPosition = mCurrentAdapterIndex;
		mCurrentAdapterIndex = position;
		View view = mAdapter.getView(position, mCurrentView, this);
		// When the adapter hands back the same object, it is already the child and need not be
		// re-added.
		if (view != mCurrentView) {
			removeAllViewsInLayout();
			LayoutParams params = view.getLayoutParams();
			if (params == null) {
				// Fallback for views that carry no params: full width, height of its content.
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(view, -1, params, true);
			mCurrentView = view;
		}
		requestLayout();
		invalidate();
		if (mIndicator != null) {
			// Positions are scaled by the width as scroll offsets, e.g. moving from 1 to 2 on a
			// 480 px view reports 960 from 480.
			mIndicator.onScrolled(position * getWidth(), 0, oldPosition * getWidth(), 0);
			mIndicator.onSwitched(view, position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getSuggestedMinimumWidth();
		int height = getSuggestedMinimumHeight();
		if (mCurrentView != null) {
			// The child is measured to learn its wanted size, the result is resolved against this
			// view's specs, and then the child is measured again at exactly that size so it fills
			// this view.
			measureChild(mCurrentView, widthMeasureSpec, heightMeasureSpec);
			width = Math.max(width, mCurrentView.getMeasuredWidth());
			height = Math.max(height, mCurrentView.getMeasuredHeight());
		}
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		if (mCurrentView != null) {
			mCurrentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mCurrentView != null) {
			mCurrentView.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scheduleAutoFlow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes pending advances so nothing switches while detached.
		handler.removeCallbacks(autoFlowRunnable);
	}

	/**
	 * 水平滑动时拦截触摸事件，点击仍交给当前视图
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance counts, so vertical movement never starts a swipe.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mSwiping = true;
			}
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent, which reuses mLastMotionX from
		// the down; taps stay with the child.
		return mSwiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			float deltaX = ev.getX() - mLastMotionX;
			int count = getViewsCount();
			if (count > 0 && Math.abs(deltaX) > mTouchSlop) {
				// A leftward drag (negative delta) goes to the next item and a rightward one to
				// the previous, wrapping both ways, e.g. back from 0 of 3 gives 2.
				if (deltaX < 0) {
					snapToScreen((mCurrentAdapterIndex + 1) % count);
				} else {
					snapToScreen((mCurrentAdapterIndex - 1 + count) % count);
				}
			}
			mSwiping = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mSwiping = false;
			break;
		}
		return true;
	}
}
