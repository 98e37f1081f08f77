/*
 * Stores the size, centre, velocity and display flags of one bubble, and moves it with simple wall
 * bouncing. init must run first: it fixes the unscaled size from a drawable and then calls reset.
 * setXY and setScale keep the left/right/top/bottom box in step with the centre. moveBounce
 * advances the bubble one step per call against boundW and boundH.
 */
package com.GarvaVex.BubblePopLibrary;

import android.graphics.drawable.Drawable;

public class Bubble {

	public int icon;
	public int id;
	public int gameId;
	public int imageId;
	public int width, height;
	public int qW, qH;
	public int iWidth, iHeight;
	/**
	 * Play-area limits that moveBounce tests against; neither init nor reset assigns them, so
	 * callers must set them before moving.
	 */
	public int boundW, boundH;
	public int halfW, halfH;
	public boolean bounce = false;
	public boolean visible;
	public boolean drop;
	public boolean pop;
	public boolean target;
	public boolean red;
	public boolean wrong;
	public boolean shape;
	public int stars;
	public boolean inflate;
	public boolean inflating;
	public String text;
	public String speak;
	public String speech;
	public boolean photo;
	public int iX;
	public int iY;
	public float x, y;
	public int left, right;
	public int top, bottom;
	public float ax=0, ay=0;		// x, y acceleration
	public float tx, ty;
	public float dx, dy;			// delta (amount to move)
	public float scaleMax;
	public float scaleSize;
	public float scale;
	public float dScale;

	public void init(Drawable drawable, float sScale ) {
		scale = 1;
		scaleMax = 1;
		scaleSize = sScale;
		// Normalises any drawable to a 119-pixel base width, e.g. an intrinsic 238x200 image with
		// sScale 1 gives dScale 0.5, width 119 and height 100.
		dScale = (float)119/drawable.getIntrinsicWidth();
		iWidth = width = (int) (drawable.getIntrinsicWidth()*dScale*scaleSize);
		iHeight = height = (int) (drawable.getIntrinsicHeight()*dScale*scaleSize);
		// Integer division gives halfW 59 for width 119, and qW 29, so the centre starts half a
		// bubble in from the top-left corner.
		halfW = (int) (x = iX = iWidth / 2);
		halfH = (int) (y = iY = iHeight / 2);
		qW = halfW/2;
		qH = halfH/2;
		reset();
	}

	public void reset() {
		left = 0; right = iWidth; ax = 0; dx = 0;
		top = 0; bottom = iHeight; ay = 0; dy = 0;
		visible = false;
		inflating = false;
		inflate = false;
		pop = false;
		drop = false;
		wrong = false;
		red = false;
		shape = false;
		target = false;
		photo = false;
		icon = -1;
		text = "A";
	}

	public void setXY(float X, float Y ) {
		// The box is derived from the centre; right is left plus the full width, so an odd width
		// is not centred exactly.
		x = X; left = (int) (x - halfW); right = left + width;
		y = Y; top = (int) (y - halfH); bottom = top + height;
	}

	public void setScale( float scale ) {
		this.scale = scale;
		// Scaling always starts from the unscaled iWidth/iHeight, so repeated calls do not
		// compound; scale 2 with iWidth 119 gives width 238 and halfW 119.
		width = (int) (iWidth * this.scale);
		halfW = width / 2;
		height = (int) (iHeight * this.scale);
		halfH = height / 2;
		left = (int) (x - halfW); right = left + width;
		top = (int) (y - halfH); bottom = top + height;
	}

	public boolean moveBounce() {
		bounce = false;					// default
		if(ax != 0) {
			dx += ax;
		}
		x += dx; left = (int) (x - halfW);	// x movement
		right = left+width;
		if(ay != 0) {
			// Vertical speed changes after the move, whereas horizontal acceleration changes dx
			// before x moves.
			y += dy; dy += ay;			// y movement
		} else {
			y += dy;
		}
		top = (int) (y - halfH);	// y movement
		bottom = top+height;
		
		if(drop) {
			// A dropping bubble only reverses once its top passes below boundH; side walls are
			// ignored.
			if(top > boundH) {
				dy = -dy;
				bounce = true;
			}
		} else {
			if((left < 0 || right > boundW)) {	// bounce off x walls
				dx = -dx;
				// Stepping back by the reversed delta right away pulls the centre back toward the
				// area so the next call does not flip direction again; left/right are not
				// recomputed until the next call.
				x += dx;
				bounce = true;
			}
			if((top < 0 || bottom > boundH)) {	// bounce off y walls
				dy = -dy;
				y += dy;
				bounce = true;
			}
		}
		return bounce;
	}

	public boolean contains( float mx, float my ) {
		return (mx >= left && mx <= right && my >= top && my <= bottom);
	}

}
