/*
 * Holds one map object's pixel position, tile cell, state bytes and animation strips, and drives
 * it each frame through tick. A negative tick event advances the animation, runs the current
 * action (idle countdown, a step-by-step move, or a strip that hides the sprite when it wraps) and
 * then applies key input. Any other event goes to a per-species script run by the world. The world
 * supplies map geometry, collision lookup, counters and the redrawFlags bits that sprites set when
 * they change. save and load write and read position through the screen's array helpers, followed
 * by the raw state bytes.
 */
package Hero2;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An object on the game map.  Each sprite keeps its position, a set of state
 * bytes and its animation frames.  Directions are in the range 0..3.
 */
public final class Sprite {

	/**
	 * Script that tick hands to world.runScript for species 0, which has no level setup.
	 */
	static int[] defaultScript = new int[] {273678753, 689963808, -1991245422};

	/**
	 * Indices into the state array. STATE_X and STATE_Y hold the current tile cell and the HOME
	 * pair the cell set by initialize. STATE_FRAME is the row of frames shown, or -1 when nothing
	 * is drawn.
	 */
	final static byte STATE_X = 0x00;
	final static byte STATE_Y = 0x01;
	final static byte STATE_HOME_X = 0x02;
	final static byte STATE_HOME_Y = 0x03;

	final static byte STATE_HP = 0x04;
	final static byte STATE_FRAME_POS = 0x06;
	final static byte STATE_FRAME = 0x07;
	final static byte STATE_SPECIES = 0x08;
	final static byte STATE_DIR = 0x09;
	final static byte STATE_ACT = 0x0A;
	final static byte STATE_GROUP = 0x0B;

	/**
	 * Events passed to tick and so to the script: ACT_RETURN is sent by isClear to a blocking
	 * sprite, ACT_ROLL when touch starts, and ACT_ATTACK when the position[2] countdown reaches
	 * zero.
	 */
	final static int ACT_RETURN = 4;
	final static int ACT_ROLL = 5;
	final static int ACT_ATTACK = 8;

	/**
	 * One animation strip per direction and action. setState picks row direction + action * 4, so
	 * action 1 uses rows 4 to 7. Null frames make several methods fall back to tile coordinates.
	 */
	protected int[][] frames;
	protected int[] overlay;
	/**
	 * Pixel x and y, and at index 2 a countdown that tick decrements.
	 */
	protected short[] position;
	protected byte[] state;
	// bits 0-3: animation delay, 4-9: behaviour, 10-15: move step,
	// 16-23 and 24-31: half width and half height
	protected int packed;
	protected boolean touching;

	protected HeroGame world;

	private int moveAccum = 0;

	/**
	 * Non-positive sizes fall back to 3 position slots and 12 state bytes. The state array needs
	 * at least 12 bytes because indices up to STATE_GROUP (11) are written.
	 */
	public Sprite(HeroGame w, int posSize, int stateSize) {
		world = w;
		if (posSize <= 0)
			posSize = 3;
		if (stateSize <= 0)
			stateSize = 12;
		position = new short[posSize];
		state = new byte[stateSize];
		state[STATE_FRAME] = -1;
	}

	/**
	 * Looks up the cell one step ahead in the facing direction, using mapConfig[10] as the step.
	 * The move is blocked if this sprite's behaviour is 3 or more or the occupant has no frames.
	 * Otherwise the occupant is sent ACT_RETURN: a true result blocks, and a false one clears the
	 * way only if the occupant has lost its frames. A sprite with no frames never gets true.
	 */
	final boolean isClear() {
		int behaviour = ((packed >> 4) & 0x3F);
		if (frames != null) {
			Sprite occupant = null;
			short[] ahead = world.offsetCell(
				position[0], position[1], world.mapConfig[10], state[STATE_DIR]);
			occupant = world.findCollision(ahead[0], ahead[1], ((packed>>16) & 0xFF),
					((packed>>24) & 0xFF), this, true);
			if (occupant != null && occupant != this) {
				if (behaviour >= 3)
					return false;
				if (occupant.frames == null)
					return false;
				if (occupant.tick(ACT_RETURN, 0))
					return false;
				else if (occupant.frames == null)
					occupant = null;
			}
			if (occupant == null)
				return true;
		}
		return false;
	}

	final void clearFrame() {
		state[STATE_FRAME] = -1;
	}

	/**
	 * Only the sprite whose behaviour equals world.currentLegion reacts, and only while its action
	 * is 0. A key for a new direction just turns the sprite. A key for the current direction
	 * starts a move when the cell ahead is clear.
	 */
	final void handleInput(int keyCode, boolean frameAdvanced) {
		int behaviour = ((packed >> 4) & 0x3F);
		if (keyCode != 0 && behaviour == world.currentLegion
				&& state[STATE_ACT] == 0) {
			int direction;
			// arrow key codes and the digit keys 2, 4, 6 and 8
			switch (keyCode) {
			case -4:
			case 54:
				direction = 1;
				break;
			case -3:
			case 52:
				direction = 0;
				break;
			case -2:
			case 56:
				direction = 3;
				break;
			case -1:
			case 50:
				direction = 2;
				break;
			default:
				direction = -1;
				break;
			}
			if (direction >= 0) {
				if (state[STATE_DIR] != direction)
					setState(direction, state[STATE_ACT]);
				else if (state[STATE_ACT] == 1)
					world.screen.onRepeatKey();
				else if (isClear()) {
					if (world.hasMovesLeft())
						setState(direction, 1);
					// The frame position and the repaint bit are set even when no moves are left
					// and the action stays 0.
					state[STATE_FRAME_POS] = 1;
					world.redrawFlags |= 0x1;
				}
			}
		}
	}

	final void paintFrame(Graphics g, short[] clip) {
		if (state[STATE_FRAME] < 0)
			return;
		// shortBuf[6] and [7] are added to the pixel position to give the drawing point;
		// paintOverlay and checkTouch use the same offset.
		int fx = position[0] + world.shortBuf[6];
		int fy = position[1] + world.shortBuf[7];
		world.screen.drawFrame(g, frames[state[STATE_FRAME]], fx, fy,
				Math.min(state[STATE_FRAME_POS], frames[state[STATE_FRAME]].length - 1), -1, clip);
	}

	final void paintOverlay(Graphics g, short[] clip) {
		if (overlay != null) {
			int fx = position[0] + world.shortBuf[6];
			int fy = position[1] + world.shortBuf[7];
			world.screen.drawFrame(g, overlay, fx, fy,
					Math.min(state[STATE_FRAME_POS], overlay.length - 1), -1, clip);
		}
	}

	/**
	 * Map types 0 and 1 sort by pixel y. Other map types sort by tile, row first and then higher x
	 * first: cell (3, 5) gives 5*100+100-3 = 597.
	 */
	final int getSortKey(int mapType) {
		if (mapType < 2)
			return position[1];
		else
			return state[STATE_Y] * 100 + 100 - state[STATE_X];
	}

	final int getBehaviour() {
		return ((packed >> 4) & 0x3F);
	}

	/**
	 * Tests bounds against a box around the sprite's tile-space position built from the half sizes
	 * in packed. A sprite without frames uses half the cell size plus 2 instead, e.g. 16 gives 10.
	 * Finished animated sprites never intersect.
	 */
	final boolean intersects(short[] bounds, int col, int row) {
		int size1 = ((packed >> 16) & 0xFF);
		int size2 = ((packed >> 24) & 0xFF);
		if (frames == null) {
			size1 = (world.mapConfig[10] >> 1) + 2;
			size2 = (world.mapConfig[11] >> 1) + 2;
		} else if (isDone(false))
			return false;
		short[] spriteBounds = world.screenToTile(position[0], position[1], null, false);
		spriteBounds = new short[] { (short) (spriteBounds[0] - size1),
				(short) (spriteBounds[1] - size2), (short) (spriteBounds[0] + size1),
				(short) (spriteBounds[1] + size2) };
		return Screen.rectsOverlap(bounds, spriteBounds);
	}

	/**
	 * Done means no frame or action 3. With includePaused, behaviour 6 or more also counts.
	 */
	final boolean isDone(boolean includePaused) {
		if (state[STATE_FRAME] < 0)
			return true;
		if (state[STATE_ACT] == 3)
			return true;
		int behaviour;
		if (includePaused) {
			behaviour = ((packed >> 4) & 0x3F);
			if (behaviour >= 6)
				return true;
		}
		return false;
	}

	/**
	 * A sprite without frames touches when its tile lies within shortBuf[2..5] widened by one
	 * cell. Other sprites compare the bounds of their current frame with bounds. Only a change of
	 * touch state sends an event, and only when the frame row is above 0: ACT_ROLL on entering and
	 * 12 on leaving. The 0x4 redraw bit is set on every change.
	 */
	final boolean checkTouch(short[] bounds) {
		boolean touch = state[STATE_FRAME] >= 0 || frames == null;
		if (touch) {
			if (frames == null)
				touch = ((state[STATE_X] >= world.shortBuf[2] - 1)
						&& (state[STATE_X] < world.shortBuf[4] + 1)
						&& (state[STATE_Y] >= world.shortBuf[3] - 1) && (state[STATE_Y] < world.shortBuf[5] + 1));
			else {
				short[] sBounds = new short[] { 0, 0, 0, 0 };
				int fx = position[0] + world.shortBuf[6];
				int fy = position[1] + world.shortBuf[7];
				int[] frame = frames[state[STATE_FRAME]];
				int index = Math.min(state[STATE_FRAME_POS], frame.length - 1);
				world.screen.frameBounds(fx, fy, frame[index], sBounds, -1);
				touch = Screen.rectsOverlap(bounds, sBounds);
			}
		}
		if (touching != touch) {
			if (state[STATE_FRAME] > 0) {
				if (touch)
					tick(ACT_ROLL, 0);
				else
					tick(12, 0);
			}
			world.redrawFlags |= 0x4;
			touching = touch;
		}
		return touch;
	}

	/**
	 * Reads in the order save writes. The state bytes go into the existing array, so its size must
	 * match the one saved.
	 */
	final void load(DataInputStream dis) throws Exception {
		position = (short[]) world.screen.readArray(dis, 0, 2);
		dis.read(state);
	}

	/**
	 * A negative event means a frame update with the key keyCode. Any other value is an event
	 * passed to the sprite's script, whose result is returned.
	 */
	final boolean tick(int event, int keyCode) {
		boolean frameAdvanced = false;
		int behaviour = ((packed >> 4) & 0x3F);
		if (event < 0) {
			boolean stripWrapped = false;
			if (state[STATE_FRAME] >= 0 && frames != null) {
				int delay = packed & 0xF;
				// A delay of 0 or 1 advances on every call. A delay n advances only when
				// counters[0] is a multiple of n, e.g. every fourth tick for 4.
				if (delay < 2 || (world.counters[0] % delay) == 0) {
					int maxFrame = frames[state[STATE_FRAME]].length;
					// The strip length is the longer of the frame and the overlay, so STATE_FRAME_POS
					// can pass the frame's own last index. The painters clamp it with Math.min.
					if (overlay != null && maxFrame < overlay.length)
						maxFrame = overlay.length;
					if (state[STATE_FRAME_POS] + 1 < maxFrame)
						state[STATE_FRAME_POS]++;
					else {
						state[STATE_FRAME_POS] = 0;
						stripWrapped = true;
					}
					world.redrawFlags |= 0x1;
					frameAdvanced = true;
				}
			}
			switch (state[STATE_ACT]) {
			case 0:
				if (state[STATE_HP] > 0)
					state[STATE_HP]--;
				break;
			case 1:
				// Only behaviours 0 to 2 move. When moveStep reports the step finished, the sprite
				// goes idle. If the world's turn advance fails, the pending key is dropped;
				// otherwise running out of moves puts it back into action 1.
				if (behaviour <= 2) {
					if (moveStep()) {
						setState(state[STATE_DIR], 0);
						if (!world.advanceLegionTurn())
							keyCode = 0;
						else if (!world.hasMovesLeft())
							setState(state[STATE_DIR], 1);
					}
					world.redrawFlags |= 0x2;
				}
				break;
			case 3:
				if (stripWrapped)
					clearFrame();
				break;
			default:
				break;
			}
			// Input is handled after the action, so a move that has just ended can start the next
			// one in the same tick.
			if (state[STATE_ACT] < 2)
				handleInput(keyCode, frameAdvanced);
			if (position[2] > 0) {
				position[2]--;
				if (position[2] <= 0)
					return tick(ACT_ATTACK, 0);
			}
		} else {
			// Animated sprites with behaviour 0 or less ignore script events.
			if ((behaviour <= 0 && frames != null))
				return false;
			if (state[STATE_SPECIES] > 0)
				return world.runScript(world.levelSetups[state[STATE_SPECIES]], event,
						world.tileByte(-1, state[STATE_SPECIES], 0, false), world.tileByte(-1, 0, 0, false),
						world.messages[state[STATE_SPECIES]], this);
			else {
				// Species 0 has no level setup, so defaultScript is used instead.
				return world.runScript(defaultScript, event, 1, world.tileByte(-1, 0, 0, false),
						world.messages[0], this);
			}
		}
		return false;
	}

	/**
	 * Each call adds the step from packed bits 10-15 to the pixel position and updates the tile
	 * cell and viewport, until moveAccum reaches the cell size mapConfig[10]. The next call then
	 * resets the sum and returns true. With step 4 and cell size 16, four calls move 16 pixels and
	 * the fifth reports the end.
	 */
	final boolean moveStep() {
		int steps = (packed >> 10) & 0x3F;
		if (moveAccum < world.mapConfig[10]) {
			moveAccum += steps;
			position[0] += steps * HeroGame.directionOffsets[state[STATE_DIR]][0];
			position[1] += steps * HeroGame.directionOffsets[state[STATE_DIR]][1];
			short[] cell = world.screenToTile(position[0], position[1], null, true);
			state[STATE_X] = (byte) cell[0];
			state[STATE_Y] = (byte) cell[1];
			world.clampViewport(position[0], position[1], false, false);
			return false;
		} else {
			moveAccum = 0;
			return true;
		}
	}

	final void save(DataOutputStream dos) throws Exception {
		world.screen.writeArray(dos, position, 2);
		dos.write(state);
	}

	/**
	 * A direction above 3 is replaced by a random one from 0 to 3. The overlay is dropped and the
	 * strip restarts at row direction + action * 4, e.g. row 6 for direction 2 with action 1.
	 */
	final void setState(int direction, int action) {
		if (direction > 3)
			direction = world.randomInt(4);
		state[STATE_DIR] = (byte) direction;
		state[STATE_ACT] = (byte) action;
		overlay = null;
		if (frames == null)
			state[STATE_FRAME] = -1;
		else {
			state[STATE_FRAME_POS] = 0;
			state[STATE_FRAME] = (byte) (direction + state[STATE_ACT] * 4);
		}
	}

	/**
	 * Sets both the home and the current cell to the given tile and derives the pixel position
	 * from it. packed and frames are replaced only when frames is non-null; otherwise the sprite
	 * keeps frame -1 and is not drawn.
	 */
	final void initialize(int xHome, int yHome, int[][] frames, int behaviour, int species,
			byte[] levelBytes) {
		state[STATE_X] = state[STATE_HOME_X] = (byte) xHome;
		state[STATE_Y] = state[STATE_HOME_Y] = (byte) yHome;
		touching = false;
		overlay = null;
		world.tileToScreen(state[STATE_HOME_X], state[STATE_HOME_Y], position);
		state[STATE_SPECIES] = (byte) species;
		state[STATE_FRAME] = -1;
		if (frames != null) {
			state[STATE_FRAME] = 0;
			this.packed = behaviour;
			this.frames = frames;
			state[STATE_GROUP] = 2;
		}
		position[2] = 0;
	}

	/**
	 * Unlike tick, this always uses levelSetups, even for species 0.
	 */
	final void activate() {
		// runs the sprite's script with event 12
		world.runScript(world.levelSetups[state[STATE_SPECIES]], 12,
				world.tileByte(-1, state[STATE_SPECIES], 0, false), world.tileByte(-1, 0, 0, false),
				world.messages[state[STATE_SPECIES]], this);
	}

}
