/*
 * Mirror of the left timeline view with the bg_time_gr drawable: it paints that drawable at 15 by
 * 16 dp from the top-left corner. The drawable and density are loaded only by the two-argument
 * XML-inflation constructor, and setTint and clearTint swap its colour filter.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ao.peldarel.remoapp.R;

public class TimeLineCustomViewRight extends View
{

    	  
    // 描画用
    private  Drawable Icon;
    private double density;
    private  Resources resources;
    /**
     * Constructor
     */
    public TimeLineCustomViewRight(Context context)
    {
    	
        super(context);
      

    }
    
   
    
    public TimeLineCustomViewRight(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.resources = getContext().getResources();
        density = resources.getDisplayMetrics().density;
        
        // アイコンをセットする
        this.Icon = resources.getDrawable(R.drawable.bg_time_gr);

    }

    public TimeLineCustomViewRight(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // ----------------------------------
	// 公開関数（何か呼び出すときに実行される関数群）
	// ----------------------------------
	/**
	 * 汎用コメント ： 色をクリアする
	 */
    public final void clearTint()
    {
        Icon.clearColorFilter();
        invalidate();
    }
    
    public final void setTint(int color)
    {

        // SRC_IN recolours the drawable inside its own alpha; no invalidate is called, so the
        // change appears on the next redraw.
        Icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
     
  
    	super.onDraw(canvas);
        // Bounds are pixels: at density 2.0 the icon covers 30 by 32 px, and fractional results
        // are truncated by the int cast.
        Icon.setBounds(0, 0, (int) (15 * density), (int) (16 * density));
        Icon.draw(canvas);

    }
}
