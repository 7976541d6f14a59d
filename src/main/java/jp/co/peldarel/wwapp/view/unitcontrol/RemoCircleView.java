/*
 * Draws a circle whose radius is read as an integer from the view's styled attributes and scaled
 * by screen density. The circle is centered at (radius, radius), so it touches the view's top and
 * left edges. Its color starts black, and setColor replaces the color and opacity, then asks for a
 * redraw.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ao.peldarel.remoapp.R;

/**
 * リモコン画面上の丸い部分の表示を行います。
 *
 */
public class RemoCircleView extends View {

    /**
     * Set once the super constructor returns, before initAttributes runs, so the scaling there can
     * use it.
     */
    final float density = getResources().getDisplayMetrics().density;
    private Paint paint;
    private float centerX;
    private float centerY;
    private float radius;

    public RemoCircleView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public RemoCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // デフォルトのスタイル属性
        initAttributes(context, attrs, 2130903293);
    }

    public RemoCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(final Context context, AttributeSet attrs,
            int defStyle) {
        TypedArray attr = context.obtainStyledAttributes(attrs,
                R.styleable.RemoCircleView, defStyle, 0);
        this.paint = new Paint();
        this.paint.setColor(Color.BLACK);
        // A missing attribute yields 0, which gives a zero radius, so no circle shows.
        float circle_radius = attr.getInteger(0, 0); // 半径<-タグに定義されたradiusを取得
        attr.recycle();
        // The int cast truncates: a radius of 10 at density 1.33 becomes 13.
        this.centerX = (int) (density * circle_radius);
        this.centerY = (int) (density * circle_radius);
        this.radius = (int) (circle_radius * density);
    }

    /**
     * 現在の色を返します。
     *
     * @return int
     *            色（RGB値）
     */
    public int getColor() {
        return this.paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(this.centerX, this.centerY, this.radius, this.paint); // 実際に図形を描きます。
    }

    /**
     * 色を設定し、再描画します。
     *
     * @param itemid
     *            色（RGB値）
     * @param percent
     *            指定する色の透過率(100％が不透明、0％が透明)
     */
    public void setColor(int itemid, int percent) {
        this.paint.setColor(itemid);
        // This must follow setColor, which overwrites alpha with the color's own alpha byte.
        // Integer math maps 50 percent to 127.
        this.paint.setAlpha(percent * 255 / 100);
        invalidate();
    }
}
