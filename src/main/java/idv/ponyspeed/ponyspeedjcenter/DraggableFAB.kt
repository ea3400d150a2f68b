/*
 * Turns a floating action button into one that can be dragged by touch, either by itself or by
 * moving a separate EnclosingView, while short touches still count as clicks. A touch-down records
 * the offset between the moved view and the finger, each move event repositions the view by that
 * offset, and touch-up decides between a click and a finished drag. When SavePosition is on, the
 * final drag position is written to per-id shared preferences and restored once, on the first size
 * change. StartBusy and StopBusy spin the button, and while busy, clicks can go to a separate
 * listener.
 */
package idv.ponyspeed.ponyspeedjcenter

import android.content.Context
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

class DraggableFAB : FloatingActionButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        InitAttribute(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        InitAttribute(context, attrs)
    }

    /**
     * Reads SavePosition from the layout attributes, defaulting to false; only the two
     * constructors with attributes call this, so a code-built button starts with saving off. The
     * finally block recycles the TypedArray even if the read throws.
     */
    protected fun InitAttribute(context: Context, attrs: AttributeSet){
        val a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DraggableFAB,
                0, 0)

        try {
            SavePosition = a.getBoolean(R.styleable.DraggableFAB_SavePosition, false)
        } finally {
            a.recycle()
        }
    }

    /**
     * A drag with fewer move events than this is still treated as a click on touch-up.
     */
    protected var MIN_TOUCH_POINT_TO_START_MOVING: Int = 4
    var bMoving : Boolean = false
    // used to check if it's really start te animation or just trigger el event called click
    protected var TouchCount4Moving: Int = 0
    var IsBusy: Boolean = false
    /**
     * Used by StartBusy as both the turn count and the seconds of the spin.
     */
    internal var ANIM_TIME: Int = 999999

    /**
     * Offset from the finger's raw screen position to the moved view's x and y, set on touch-down.
     */
    internal var dX: Float = 0.0F
    internal var dY: Float = 0.0F
    var EnclosingView: View? = null
    var initialized: Boolean = false
    var SavePosition: Boolean = false
    var MenuID: Int = 0

    /**
     * Saving (0, 0) clears the stored position, because restore skips a zero pair; it does nothing
     * when SavePosition is false.
     */
    fun Reset(){
        SaveLastPosition(0f, 0f)
    }
    private fun RestorePositionFromPreference(){
        if (!SavePosition)
            return

        // Restore previous position (if exists)
        val sp = getContext().getSharedPreferences("LastValues" + this.id, android.content.Context.MODE_PRIVATE)
        var lastX = sp.getFloat("pfabLastPostionX", 0f)
        var lastY = sp.getFloat("pfabLastPostionY", 0f)
        // A stored pair of (0, 0) reads as "nothing saved", so a drag that ends exactly at the
        // origin is not restored.
        if (lastX != 0f || lastY != 0f){
            Log.i("xxxx", "Set position to " + lastX.toString() + ", " + lastY.toString())
            setPosition(EnclosingView ?: this, lastX, lastY)
        }
    }

    private fun SaveLastPosition(x : Float, y: Float){
        if (!SavePosition)
            return

        // The preference file name includes the view id, so each button id keeps its own position.
        val sp = getContext().getSharedPreferences("LastValues" + this.id, android.content.Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putFloat("pfabLastPostionX", x)
        editor.putFloat("pfabLastPostionY", y)
        editor.commit()
    }

    /**
     * A zero-duration animation sets x and y at once.
     */
    fun setPosition(view: View, x : Float, y: Float){
        view.animate()
                .x(x)
                .y(y)
                .setDuration(0)
                .start()
    }

    // ==== Restore last position if need
    // After onMeasure
    override fun onSizeChanged(width: Int, height: Int, oldwidth: Int, oldheight: Int) {
        // Restores only on the first size change, once the view has been measured; later resizes
        // keep the current position.
        if (!initialized){
            RestorePositionFromPreference()
            initialized = true
        }

        super.onSizeChanged(width, height, oldwidth, oldheight)
    }


    internal var ClickedWhenBusyListener: ((View)->Unit)? = null
    /**
     * While busy and a busy listener is set, that listener runs instead of the normal click, with
     * the click sound played by hand.
     */
    override fun performClick(): Boolean {
        if (IsBusy){
            if (ClickedWhenBusyListener != null){
                ClickedWhenBusyListener!!(this)
                playSoundEffect(android.view.SoundEffectConstants.CLICK)
                return true
            }
            else
                return super.performClick()
        }
        else return super.performClick()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                bMoving = false

                TouchCount4Moving = 0
                // Example: view x = 100 and finger rawX = 150 give dX = -50. Moving the finger to
                // rawX = 200 then places the view at 150, so the grab point stays under the
                // finger.
                dX = x - event.rawX
                dY = y - event.rawY

                // if we move a enclosing-view, we have to use the reference to get a cooresponding position !
                val ev = EnclosingView
                // Offsets are taken from EnclosingView when one is set, because that view is the
                // one that gets moved.
                if (ev != null) {
                    dX = ev.x - event.rawX
                    dY = ev.y - event.rawY
                }

            }

            MotionEvent.ACTION_MOVE ->
            {
                TouchCount4Moving ++
                bMoving = true
                val ev = EnclosingView
                if (ev != null)
                    setPosition(ev, event.rawX + dX, event.rawY + dY)
                else
                    setPosition(this, event.rawX + dX, event.rawY + dY)
            }

            MotionEvent.ACTION_UP -> {
                // take it as click, if only little or no movie happen
                if (bMoving) {
                    // With the default threshold of 4, a touch with 1 to 3 move events clicks, and
                    // 4 or more saves the drop position.
                    if (TouchCount4Moving < MIN_TOUCH_POINT_TO_START_MOVING)
                        performClick() // it isn't a moving, its a click, perform click to trigger button-click event
                    else
                        SaveLastPosition(event.rawX + dX, event.rawY + dY)
                }
                else
                    performClick() // trigger click event when user press, but not yet to trigger move

                bMoving = false
                return super.onTouchEvent(event)
            }

            else -> return super.onTouchEvent(event)
        }
        // Down and move events are consumed here without calling the superclass.
        return true
    }

    fun setOnClickedWhenBusyListener(listener: (View)-> Unit) {
        ClickedWhenBusyListener = listener
    }

    fun StartBusy(){
        IsBusy = true
        // Spins one turn per second on a linear interpolator, for ANIM_TIME seconds.
        animate()
                .setInterpolator(LinearInterpolator())
                .rotation((360 * ANIM_TIME).toFloat())
                .setDuration((ANIM_TIME * 1000).toLong())
                .start()
    }

    fun StopBusy(){
        IsBusy = false
        // The zero-duration rotation to 0 replaces the running spin and snaps the button upright.
        animate()
                .rotation(0f)
                .setDuration(0)
                .start()
    }
}
