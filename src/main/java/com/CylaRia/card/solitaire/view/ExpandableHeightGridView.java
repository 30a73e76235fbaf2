/*
 * A GridView that, while expanded, measures itself against the largest possible AT_MOST height so
 * every row fits, then stores that height in its own layout params; with expansion off it measures
 * like a plain GridView.
 */
package com.CylaRia.card.solitaire.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Expandable height GridView.
 */
public class ExpandableHeightGridView extends GridView {
  /**
   * Defaults to true, so the full-height measure applies unless setExpanded(false) is called.
   */
  boolean expanded = true;

  public ExpandableHeightGridView(Context context) {
    super(context);
  }

  public ExpandableHeightGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public boolean isExpanded() {
    return expanded;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (isExpanded()) {
      // Calculate entire height by providing a very large height hint.
      // View.MEASURED_SIZE_MASK represents the largest height possible.
      int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
              MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, expandSpec);

      ViewGroup.LayoutParams params = getLayoutParams();
      // Writing the measured height into the layout params keeps later layout passes at the full
      // content height; the view needs layout params before it is measured, or this line throws.
      params.height = getMeasuredHeight();
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }
}
