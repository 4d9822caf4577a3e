package com.ixlelor.input;

// Game controller state fed by the view's key and motion events.
public class Controller {
	private int pressed; // bits of the held button ids
	private float[] axes = new float[4];

	public boolean isPressed(int button) {
		return (pressed & button) != 0;
	}

	public float getAxis(int axis) {
		return axes[axis];
	}

	public void setPressed(int button, boolean down) {
		if (down) {
			pressed |= button;
		} else {
			pressed &= ~button;
		}
	}

	public void setAxis(int axis, float value) {
		axes[axis] = value;
	}
}
