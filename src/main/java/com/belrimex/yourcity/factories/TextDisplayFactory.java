package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.Entity;
import com.belrimex.yourcity.FontType;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.MeshLibrary;
import com.belrimex.yourcity.Preferences;
import com.belrimex.yourcity.TextDisplayComponent;
import com.belrimex.yourcity.utils.Utils;

/**
 * builds text displays showing either user text or the current time
 */
public class TextDisplayFactory extends EntityBuilder<Entity> {
	
	private static final String FREE_TEXT = "Get the full version to access all the customizations and features";
	
	public static final float LETTER_HEIGHT = 2.15f;
	public static final float LETTER_WIDTH  = 1.50f;
	private Array<String> textList = new Array<>();
	
	
	public enum TextType {User, Time}
	
	
	public TextDisplayFactory(MeshLibrary meshLibrary) {
		super(meshLibrary);
		setMesh(MeshLibrary.MeshType.PT_D);
		// One display text per preference line, with blank lines skipped. If none remain, two
		// default lines are used. In FREE mode only the fixed message is used.
		String[] ss = Game.preferences.getDisplayText().split("\n");
		if (!Game.FREE) {
			for (String s : ss) {
				if (s.length() != 0) {
					textList.add(s);
				}
			}
			if (textList.size == 0) {
				textList.addAll(Preferences.DISPLAY_TEXT_DEFAULT.split("\n"));
			}
		} else {
			textList.add(FREE_TEXT);
		}
	}
	
	
	public Entity constructTextDisplay(float y1, float x1, float z1, float x2, float z2, TextType type) {
		return constructTextDisplay(y1, x1, z1, x2, z2, type, ColorFactory.nextSaturatedColor());
	}
	
	
	/**
	 * @param y1    the floor, the display is LETTER_HEIGHT tall
	 * @param x1    one end of the line segment formed by x1 and z1
	 * @param z1    one end of the line segment formed by x1 and z1
	 * @param x2    one end of the line segment formed by x2 and z2
	 * @param z2    one end of the line segment formed by x2 and z2
	 * @param type  user text display or automatically updating time display
	 * @param color color of the display
	 */
	public Entity constructTextDisplay(float y1, float x1, float z1, float x2, float z2, TextType type, Color color) {
		begin();
		
		// Unit direction along the wall from (x1, z1) to (x2, z2).
		Vector2 wallDir = tmp3.set(x2 - x1, z2 - z1).nor();
		
		// Half a unit sideways from the wall direction, moving the display off the line.
		Vector2 cornerVec = tmp2.set(wallDir).rotate(-90).scl(.5f);
		float   wallLength             = Utils.dst(x1, z1, x2, z2);
		// Whole letters that fit. The leftover is split evenly to center them. A wall of 10 gives
		// 6 letters (9.0), leftover 1.0 and a 0.5 shift.
		int     numSegments            = (int) (wallLength / LETTER_WIDTH);
		float   messyCutoffUnit        = wallLength - numSegments * LETTER_WIDTH;
		Vector2 messyAdjustment        = tmp1.set(wallDir).scl(messyCutoffUnit / 2);
		// add mutates cornerVec in place, so this is tmp2 itself. It keeps its value only because
		// tmp2 is not reused below.
		Vector2 wallStartBottomCorner  = cornerVec.add(x1 + messyAdjustment.x, z1 + messyAdjustment.y);
		Vector2 wallLengthVec          = tmp1.set(wallDir).scl(wallLength);
		// stored as floats since tmp1 is reused below
		float   wallEndBottomCornerX   = wallStartBottomCorner.x + wallLengthVec.x;
		float   wallEndBottomCornerZ   = wallStartBottomCorner.y + wallLengthVec.y;
		float   y2                     = y1 + LETTER_HEIGHT;
		float   wallStartTopCornerX    = wallStartBottomCorner.x;
		float   wallStartTopCornerZ    = wallStartBottomCorner.y;
		Vector2 curLetterWallLengthVec = tmp1.set(0, 0);
		
		Array<Entity.DrawCall> drawCalls = new Array<>();
		for (int i = -1; i < numSegments; i++) {
			// The loop starts at -1 with a zero step, so the first quad has no width. Only after
			// it is the step set to LETTER_WIDTH, giving numSegments + 1 draw calls. The cast
			// picks the single-Texture overload, which wraps null in a one-element array, so
			// primitiveStart's null check passes.
			float vertOffsetX = wallStartTopCornerX + curLetterWallLengthVec.x;
			float vertOffsetZ = wallStartTopCornerZ + curLetterWallLengthVec.y;
			// @formatter:off
			addPrimitive(GL20.GL_TRIANGLE_STRIP, (Texture) null,
							wallStartTopCornerX, y1, wallStartTopCornerZ, 1, 1,
							wallStartTopCornerX, y2, wallStartTopCornerZ, 1, 0,
							vertOffsetX,         y1, vertOffsetZ,         0, 1,
							vertOffsetX,         y2, vertOffsetZ,         0, 0);
			// @formatter:on
			wallStartTopCornerX += curLetterWallLengthVec.x;
			wallStartTopCornerZ += curLetterWallLengthVec.y;
			// Grabs the call just added so the component can address each letter cell.
			drawCalls.add(getLastDrawCall());
			if (i == -1) {
				curLetterWallLengthVec.set(wallDir).scl(LETTER_WIDTH);
			}
		}
		
		TextDisplayComponent tdc = new TextDisplayComponent(wallStartBottomCorner.x, y1, wallStartBottomCorner.y,
						wallEndBottomCornerX, y2, wallEndBottomCornerZ, drawCalls.toArray(Entity.DrawCall.class),
						FontType.DotMatrix);
		if (type == TextType.User) {
			tdc.setTextController(new TextDisplayComponent.StaticText(textList.random()));
		} else {
			tdc.setTextController(new TextDisplayComponent.TimeText());
			// Time displays stay fixed instead of scrolling.
			tdc.setScrolling(false);
		}
		addComponent(tdc);
		// min and max are used because the wall can run in any direction.
		_box.set(Math.min(wallStartBottomCorner.x, wallEndBottomCornerX), Math.min(y1, y2),
						Math.min(wallStartBottomCorner.y, wallEndBottomCornerZ),
						Math.max(wallStartBottomCorner.x, wallEndBottomCornerX), Math.max(y1, y2),
						Math.max(wallStartBottomCorner.y, wallEndBottomCornerZ));
		Entity textDisplay = compile(Entity.class);
		textDisplay.setColor(color);
		end();
		return textDisplay;
	}
	
}
