package com.belrimex.yourcity.factories;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.belrimex.yourcity.BuildingType;
import com.belrimex.yourcity.DecalDrawable;
import com.belrimex.yourcity.Direction;
import com.belrimex.yourcity.Entity;
import com.belrimex.yourcity.Game;
import com.belrimex.yourcity.MeshLibrary;
import com.belrimex.yourcity.TextureType;
import com.belrimex.yourcity.World;
import com.belrimex.yourcity.utils.MyBoundingBox;
import com.belrimex.yourcity.utils.MyRandom;
import com.belrimex.yourcity.utils.Utils;

public class BuildingFactory extends EntityBuilder<Entity> {
	public static final float DECO_OFFSET = 0.5f;
	private static final float RADIOTOWER_REQ_HEIGHT = 45;
	private static final float LIGHT_SIZE = 5f;
	private static final float BILLBOARD_REQ_HEIGHT = 24;
	private static final int FREQ_MAX = 10;
	private final MyRandom rnd = Game.rnd;
	private final int lofiZone, lofiZone2;
	private boolean _have_logo;
	private boolean _have_lights;
	private Array<Entity> _out = new Array<Entity>();
	private enum Addon {
		None, Logo, Trim, Lights, Time
	};
	private int _roofTiers;
	private float _lastUVX;
	private BillboardFactory bbf;
	private TextDisplayFactory tdf;
	private boolean userTextures;
	private int numLogos;
	private int billboardFreq;
	private int textDisplayFreq;
	private final MyBoundingBox helipadBoxTmp = new MyBoundingBox();
	private IntArray leftWalls = new IntArray();
	private IntArray rightWalls = new IntArray();
	private IntArray frontWalls = new IntArray();
	private IntArray backWalls = new IntArray();

	public BuildingFactory(int worldSize, int worldLofi, MeshLibrary meshes) {
		super(meshes);
		setMesh(MeshLibrary.MeshType.PT);
		lofiZone = worldLofi;
		lofiZone2 = worldSize - worldLofi;
		bbf = new BillboardFactory(meshes);
		tdf = new TextDisplayFactory(meshes);
		userTextures = Game.textures.getNumUserTextures() != 0;
		numLogos = Game.textures.getNumLogos();
		// Invert the preference so higher values mean more frequent; a
		// result of 0 disables the feature
		billboardFreq = (FREQ_MAX - Game.preferences.getBillboardFreq()) % FREQ_MAX;
		// Same mapping as above: a preference of 9 gives 1 (every roll), 1 gives 9 (one in nine),
		// 10 gives 0.
		textDisplayFreq = (FREQ_MAX - Game.preferences.getTextDisplayFreq()) % FREQ_MAX;
	}

	@Override
	protected void reset() {
		super.reset();
		_lastUVX = 0;
		_roofTiers = 0;
		_have_lights = false;
		_have_logo = false;
		_out.clear();
	}
	
	public Entity[] constructBuilding(BuildingType type, int x, int z, int height, int width, int depth, Color color, Array<Direction> adjacentRoads) {
		begin();
		
		// Set bounding box for entire length
		_box.set(x, 0, z, x + width, height, z + depth);

		switch (type) {
		case Blocky:
			constructBlocky(x, z, height, width, depth);
			break;
		case Modern:
			constructModern(x, z, height, width, depth);
			break;
		case Simple:
			constructSimple(x, z, height, width, depth, adjacentRoads);
			break;
		case Tower:
			constructTower(x, z, height, width, depth);
			break;
		default:
			throw new IllegalArgumentException("Invalid building type");
		}

		// Base building
		Entity building = compile(Entity.class);
		
		// Set id to game-local ID
		building.value = World.BUILDING;
		
		// Set color
		building.setColor(color);
		
		_out.add(building);
		// The copy is taken before end() so the returned array holds billboards and text displays
		// first and the building last, while _out is reused.
		Entity[] out = _out.toArray(Entity.class);
		end();
		return out;
	}

	// Constructs a very boxy, simple building, with vertical lines crossing it
	private void constructSimple(int x, int z, int height, int width, int depth, Array<Direction> adjacentRoads) {
		float cap_height = rnd.nextInt(4) + 1;
		// "ledge" is the length that the roof extends from the side of the 
		// building
		final float ledge = rnd.nextInt(10) / 30f;
		float x1 = x;
		float x2 = x + width;
		float y1 = 0;
		float y2 = height;
		// z1 is the far side (z + depth) and z2 the near side.
		float z2 = z;
		float z1 = z + depth;

		// Get texture uv's
		float u;
		float v1;
		float v2;

		// Calculate texture uv's
		{
			final int WINDOW_SEGMENTS = TextureType.WINDOW_SEGMENTS;
			u = rnd.nextInt(WINDOW_SEGMENTS) / (float)WINDOW_SEGMENTS;
			v1 = rnd.nextInt(WINDOW_SEGMENTS) / (float)WINDOW_SEGMENTS;
			v2 = v1 + height / (float)WINDOW_SEGMENTS;
		}
		
		primitiveStart(GL20.GL_TRIANGLE_STRIP, TextureType.randomBuilding());
		
		// Create box as one triangle strip
		addVert(x1, y1, z1, u, v1);
		// Ten vertices wind around the box and repeat the first pair to close it. u keeps growing
		// so windows run continuously round the corners. The cap covers the open top.
		addVert(x1, y2, z1, u, v2);
		u += depth / (float)TextureType.WINDOW_SEGMENTS;
		addVert(x1, y1, z2, u, v1);
		addVert(x1, y2, z2, u, v2);
		u += width / (float)TextureType.WINDOW_SEGMENTS;
		addVert(x2, y1, z2, u, v1);
		addVert(x2, y2, z2, u, v2);
		u += depth / (float)TextureType.WINDOW_SEGMENTS;
		addVert(x2, y1, z1, u, v1);
		addVert(x2, y2, z1, u, v2);
		u += width / (float)TextureType.WINDOW_SEGMENTS;
		addVert(x1, y1, z1, u, v1);
		addVert(x1, y2, z1, u, v2);

		primitiveEnd();
		
		// Set x1, z1, x2, z2 again with ledge
		x1 -= ledge;
		// z1 is the larger z, so adding widens the cap outwards on every side.
		z1 += ledge;
		x2 += ledge;
		z2 -= ledge;

		boolean textDisplay = false;
		Color textColor = null;
		
        if (textDisplayFreq > 0 && rnd.nextInt(textDisplayFreq) == 0) {
			textDisplay = true;
			// Ensure the cap is tall enough for the text display
			cap_height = Math.max(TextDisplayFactory.LETTER_HEIGHT, cap_height);
			// One colour is shared by every text display on this building.
			textColor = ColorFactory.nextSaturatedColor();
        }

		// Create trim on building (simple box)
		constructCubeWithBottom(x1, x2, z2, z1, height, height + cap_height);

		// Add billboard if not in low-detail zone
		if (!isLofi(x1, z1, x2, z2) && y2 < BILLBOARD_REQ_HEIGHT) {
			// Billboards and text displays only go on buildings below 24 in the high-detail zone,
			// tested with the ledge-widened footprint.
			for (final Direction d : adjacentRoads) {
				// Each adjacent road rolls separately, so a building may get several billboards.
				// User textures are required.
				if (userTextures && billboardFreq > 0 && rnd.nextInt(billboardFreq) == 0) {
					switch (d) {
					case North:
						// The endpoints of each face are ordered consistently around the cap. The
						// base is the cap top.
						_out.addAll(bbf.constructBillboard(y2 + cap_height, x1, z2, x2, z2));
						break;
					case West:
						_out.addAll(bbf.constructBillboard(y2 + cap_height, x1, z1, x1, z2));
						break;
					case South:
						_out.addAll(bbf.constructBillboard(y2 + cap_height, x2, z1, x1, z1));
						break;
					case East:
						_out.addAll(bbf.constructBillboard(y2 + cap_height, x2, z2, x2, z1));
				    default:
					    break;
					}
				}

				if (textDisplay) {
					// Case statement sets base of decal
					switch (d) {
					case North:
						// Text displays sit on the wall top (y2), over the cap, using the same
						// endpoint order as the billboards.
						_out.add(tdf.constructTextDisplay(y2, x1, z2, x2, z2, TextDisplayFactory.TextType.User, textColor));
						break;
					case West:
						_out.add(tdf.constructTextDisplay(y2, x1, z1, x1, z2, TextDisplayFactory.TextType.User, textColor));
						break;
					case South:
						_out.add(tdf.constructTextDisplay(y2, x2, z1, x1, z1, TextDisplayFactory.TextType.User, textColor));
						break;
					case East:
						_out.add(tdf.constructTextDisplay(y2, x2, z2, x2, z1, TextDisplayFactory.TextType.User, textColor));
				    default:
					    break;
					}
				}
			}
		}
	}

	private void constructModern(int x, int z, int height, int width, int depth) {
		// Create a cylinder so that each side can have a different texture coordinate
		
		boolean logo_done = false;
		final int cap_height = rnd.nextInt(5) + 1;
		final int skip_interval = rnd.nextInt(8) + 1;
		final int skip_delta = (rnd.nextInt(2) + 1) * 30;
		final boolean do_trim;
		if (height > 48 && rnd.nextInt(3) == 0)
			do_trim = true;
		else
			do_trim = false;

		final int half_depth = depth / 2;
		final int half_width = width / 2;
		final float centerX = x + half_width;
		final float centerZ = z + half_depth;

		int windows = 0;
		int skip_counter = 0;

		final FloatArray vSides = new FloatArray();
		final FloatArray vRoofSides = new FloatArray();

		// Cylinder rotation
		int angle = 0;
		float lastX = 0;
		float lastZ = 0;

		final int angle_inc = 10;

		// Angles stay multiples of 10 and a skip never lands on 360 or beyond, so the last sample
		// is always exactly 360, the same point as angle 0, closing the strip.
		while (angle <= 360) {
			// Periodically jump ahead to produce a flat side, unless the jump
			// would pass the full circle
			if (skip_counter >= skip_interval && angle + skip_delta < 360) {
				// Skips of 30 or 60 degrees replace rounded steps with one straight chord, giving
				// the building flat faces.
				angle += skip_delta;
				skip_counter = 0;
			}

			final double angleRad = Math.toRadians(angle);

			final float pX = centerX - (float) Math.sin(angleRad) * half_width;
			final float pZ = centerZ + (float) Math.cos(angleRad) * half_depth;

			// A flat side has just been produced by a skip
			if (angle > 0 && skip_counter == 0) {
				// Advance the texture by the length of the flat side
				final float length = Utils.dst(lastX, lastZ, pX, pZ);
				// skip_counter is 0 here only right after a skip, because every pass ends by
				// incrementing it. The angle > 0 test excludes the very first sample.
				windows += (int) length;

				// Construct a logo on the first building side longer than 10
				// units
				if (length > 10 && !logo_done && numLogos > 0) {
					logo_done = true;
					constructLogo(height, pX, pZ, lastX, lastZ, ColorFactory.nextSaturatedColor());
				}
			} else {
				// Rounded part advances one window per step, except right
				// after a flat side
				if (skip_counter != 1)
					windows++;
			}
			// Five floats per vertex (x, y, z, u, v), bottom then top, so consecutive pairs form
			// the strip. v spans height / WINDOW_SEGMENTS, one texture segment per unit of height.
			vSides.addAll(pX, 0, pZ, (float) windows / TextureType.WINDOW_SEGMENTS, 0);
			vSides.addAll(pX, height, pZ, (float) windows / TextureType.WINDOW_SEGMENTS, (float) height / TextureType.WINDOW_SEGMENTS);

			vRoofSides.addAll(pX, height, pZ, 0f, 0f);
			vRoofSides.addAll(pX, height + cap_height, pZ, 0f, 0f);

			lastX = pX;
			lastZ = pZ;

			angle += angle_inc;
			skip_counter++;
		}

		// Add sides
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.randomBuilding(), vSides.toArray());
		
		// Add roof outer triangle strip
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black, vRoofSides.toArray());
		
		// Add roof triangle fan
		primitiveStart(GL20.GL_TRIANGLE_FAN, TextureType.Black);
		
		// Roof center point (triangle fan start)
		addVert(centerX, height + cap_height, centerZ, 0, 0);
		
		// Triangle fan, starting and finishing at the same point
		int i;
		
		// Walks backwards two vertices at a time over the odd indices, which are the upper ring at
		// height + cap_height. The ring's first and last points coincide, so the fan closes.
		for (i = vRoofSides.size / vertSize - 1; i >= 0; i -= 2) {
			for (int j = 0; j < vertSize; j++) {
				addVert(vRoofSides.items[(i * vertSize) + j]);
			}
		}
		
		primitiveEnd();
		
		// Add trim by approximating the circle shape with our vertices from
		// above; do this as an array for constructTrim
		if (!logo_done && do_trim) {
			// One slot per roof vertex. Half the vertices are used, two floats each, so the array
			// fills exactly: 74 vertices give 37 points and 74 floats.
			float[] vTrim = new float[vRoofSides.size / vertSize];

			int index = 0;

			// Every second vertex only (the lower roof ring), x and z
			for (i = 0; i < vRoofSides.size / vertSize; i += 2) {
				vTrim[index++] = vRoofSides.items[i * vertSize];
				vTrim[index++] = vRoofSides.items[i * vertSize + 2];
			}

			// The trim is centred in the roof cap: with cap_height 4 it runs from height + 1 to
			// height + 3. It is skipped whenever a logo was placed.
			constructTrim(height + cap_height / 4f, cap_height / 2f, vTrim);
		}
	}

	private void constructTower(int x, int z, int height, int width, int depth) {

		final TextureType textureType = TextureType.randomBuilding();
		// How far the ledges stand out from the rest of the building
		final float ledge = rnd.nextInt(3) * 0.25f;
		// How tall the ledge is
		final int ledge_height = rnd.nextInt(4) + 1;
		// Size of storeys in building
		final int grouping = rnd.nextInt(3) + 2;
		// Get empty space on the corner windows? (about 3/4 of the time)
		final boolean blank_corners = rnd.nextInt(4) > 0;
		// Each section takes this fraction of the remaining height
		final int tier_fraction = rnd.nextInt(4) + 2;
		// How often to scale in size
		final int narrowing_interval = rnd.nextInt(10) + 1;
		
		// How thick the base of the tower is
		final int foundation = rnd.nextInt( 3 ) + 2;

		int left = x;
		int right = x + width;
		int front = z;
		int back = z + depth;

		final int bottom = 0;
		int tiers = 0;

		
		// Large base to give the impression of a tower's foundation
		constructCube(left - ledge, right + ledge, front - ledge, back + ledge, bottom, foundation );
		
		// How high the top of the current shape is above the ground
		int built_to = bottom + foundation;
		
		// Height of the current section
		int slice_height;

		while (true) {
			final int remaining_height = height - built_to;
			final int section_depth = back - front;
			final int section_width = right - left;
			
			// Each slice takes a share of what is left, at least 2. With height 60, built_to 3 and
			// tier_fraction 3, the slice is 19. Under 10 remaining, the rest is used in one slice.
			slice_height = Math.max(remaining_height / tier_fraction, 2);
			if (remaining_height < 10)
				slice_height = remaining_height;

			// First texture coordinate
			final int WINDOW_SEGMENTS = TextureType.WINDOW_SEGMENTS;
			final float uv_start = rnd.nextInt(WINDOW_SEGMENTS) / (float)WINDOW_SEGMENTS;
			
			final float ONE_SEGMENT = 1.f / WINDOW_SEGMENTS;

			// The first wall starts at a random u. The other three continue from the previous
			// wall's end, one segment back.
			constructWall(left, built_to, back, Direction.South,  section_depth, slice_height, grouping, uv_start, blank_corners, textureType );
			constructWall(left, built_to, front, Direction.East, section_width, slice_height, grouping, _lastUVX - ONE_SEGMENT, blank_corners, textureType );
			constructWall( right, built_to, front, Direction.North, section_depth, slice_height, grouping, _lastUVX - ONE_SEGMENT, blank_corners, textureType );
			constructWall( right, built_to, back, Direction.West,  section_width , slice_height, grouping, _lastUVX - ONE_SEGMENT, blank_corners, textureType );
			
			_lastUVX -= ONE_SEGMENT;

			built_to += slice_height;

			// Can a ledge fit?
			if (built_to + ledge_height > height)
				break;

			// The loop stops before a ledge that would pass the height, so the roof may start
			// below the requested height.
			constructCubeWithBottom(left - ledge, right + ledge, front - ledge, back + ledge, built_to, built_to + ledge_height );

			built_to += ledge_height;

			if (built_to > height)
				break;

			tiers++;

			// Tapering only happens while a side is longer than 7, one unit per face: width 8
			// becomes 6.
			if (tiers % narrowing_interval == 0) {
				// Taper the building
				if (section_width > 7) {
					left++;
					right--;
				}
				if (section_depth > 7) {
					front++;
					back--;
				}
			}
		}

		// Add roof
		constructRoof(left, right, front, back, built_to);
	}

	public void constructBlocky(int x, int z, int height, int width, int depth) {
		final TextureType textureType = TextureType.randomBuilding();
		// The max size of jut-outs so far. Starting at 1 ensures at least
		// 1 step outward
		int max_left = 1, max_right = 1, max_front = 1, max_back = 1;
		final boolean blank_corners = rnd.nextBoolean();
		final float uv_start = rnd.nextInt(TextureType.WINDOW_SEGMENTS) / (float)TextureType.WINDOW_SEGMENTS;
		final int grouping = rnd.nextInt(4) + 2;
		final float lid_height = rnd.nextInt(3) + 1;

		final int mid_x = x + width / 2;
		final int mid_z = z + depth / 2;

		// Minimum level that a section can have
		final int min_height = 3;
		int half_depth = depth / 2;
		int half_width = width / 2;
		int tiers = 0;
		int max_tiers;

		if (height > 40)
			max_tiers = 15;
		else if (height > 30)
			max_tiers = 10;
		else if (height > 20)
			max_tiers = 5;
		else if (height > 10)
			max_tiers = 2;
		else
			max_tiers = 1;

		leftWalls.clear();
		rightWalls.clear();
		frontWalls.clear();
		backWalls.clear();

		int h;

		for (h = height; h >= min_height && tiers < max_tiers; h--) {
			final int left = 1 + rnd.nextInt(half_width);
			final int right = 1 + rnd.nextInt(half_width);
			final int front = 1 + rnd.nextInt(half_depth);
			final int back = 1 + rnd.nextInt(half_depth);
			boolean skip = false;

			// Ensures that a tapering shape is built
			if (!(left > max_left) && !(right > max_right) && !(front > max_front) && !(back > max_back))
				skip = true;

			else if (leftWalls.contains(left) || rightWalls.contains(right) || frontWalls.contains(front) || backWalls.contains(back))
				skip = true;

			// Only sections that stick out past every earlier one on some side are built, so lower
			// sections widen somewhere.
			if (!skip) {
				max_left = Math.max(left, max_left);
				max_right = Math.max(right, max_right);
				max_front = Math.max(front, max_front);
				max_back = Math.max(back, max_back);

				// Recording each extent lets later sections reject a repeat, so no two sections
				// share a wall plane on the same side.
				leftWalls.add(left);
				rightWalls.add(right);
				frontWalls.add(front);
				backWalls.add(back);

				final float ONE_SEGMENT = 1.f / TextureType.WINDOW_SEGMENTS;

				// Construct four walls
				constructWall(mid_x - left, 2, mid_z + back, Direction.South,  front + back, h - 2, grouping, uv_start, blank_corners, textureType);
				// Walls start at y = 2, on top of the base cube built last, so their height is h -
				// 2.
				constructWall(mid_x - left, 2, mid_z - front, Direction.East, right + left, h - 2, grouping, _lastUVX - ONE_SEGMENT, blank_corners, textureType);
				constructWall(mid_x + right, 2, mid_z - front, Direction.North,  front + back, h - 2, grouping, _lastUVX - ONE_SEGMENT, blank_corners, textureType);
				constructWall(mid_x + right, 2, mid_z + back, Direction.West,  right + left, h - 2, grouping, _lastUVX - ONE_SEGMENT, blank_corners, textureType);
				
				// Step uv back one segment
				_lastUVX -= ONE_SEGMENT;

				// Add roofs to tops of buildings
				if (tiers == 0) {
					// The first (tallest) section gets the full roof
					constructRoof(mid_x - left, mid_x + right, mid_z - front, mid_z + back, h);
				} else {
					// Lower sections get a plain lid
					constructCube(mid_x - left, mid_x + right, mid_z - front, mid_z + back, h, h + lid_height);
				}

				tiers++;

				// Together with the loop's h--, each accepted section is 2 to 11 units lower than
				// the previous one, so tiers == 0 is always the tallest.
				h -= rnd.nextInt(10) + 1;
			}

		}

		// Construct the base of the building
		constructCube(mid_x - half_width, mid_x + half_width, mid_z - half_depth, mid_z + half_depth, 0, 2);
	}
	
	/**
	 * Constructs a wall of windows, with blank columns between window groups
	 * 
	 * @param start_x
	 *            Starting x position of the wall
	 * @param start_y
	 *            Starting height of the wall
	 * @param start_z
	 *            Starting z position of the wall
	 * @param direction
	 *            Direction to generate wall
	 * @param length
	 *            Length of the wall
	 * @param height
	 *            Height of the wall
	 * @param window_groups
	 *            Size of each window group including its blank columns
	 * @param uv_start
	 *            Starting texture u coordinate
	 * @param blank_corners
	 *            Whether the corner columns are left blank
	 * @param textureType
	 *            Texture of the wall
	 */
	public void constructWall(int start_x, int start_y, int start_z, Direction direction, int length, int height, int window_groups,
			float uv_start, boolean blank_corners, TextureType textureType ) {
		int step_x = 0;
		int step_z = 0;
		
		switch ( direction ) {
		case North: step_z = 1; step_x = 0; break;
		case West: step_z = 0; step_x = -1; break;
		case South: step_z = -1; step_x = 0; break;
		case East: step_z = 0; step_x = 1; break;
		default: break;
		}
		
		int x = start_x;
		int z = start_z;

		// Build from middle of wall
		int mid = length / 2 - 1;
		// Allow corner windows on even-sized walls
		final int odd = 1 - length % 2;
		// Columns are counted inwards from both ends so the window pattern is symmetric about the
		// middle. Length 8: mid 3, odd 1, so i 0..8 gives columns -1,0,1,2,2,1,0,-1,-2. Length 7:
		// mid 3, odd 0, giving 0,1,2,3,2,1,0,-1.
		if (length % 2 != 0)
			mid++;

		boolean blank = false;
		
		primitiveStart( GL20.GL_TRIANGLE_STRIP, textureType );
		
		float uvx = uv_start;

		for (int i = 0; i <= length; i++) {
			final int column;
			if (i <= mid)
				column = i - odd;
			else
				column = mid - (i - mid);

			// Vertices are emitted only where the blank state flips, and u does not advance across
			// blank columns, so each run is one quad whose u range matches its window count.
			final boolean last_blank = blank;

			// Java's % keeps the sign, so negative columns are never blank. With window_groups 4,
			// remainder 3 is blank, giving three window columns and one blank column per group.
			if (column % window_groups > window_groups / 2)
				blank = true;
			else
				blank = false;

			if (blank_corners && i == 0)
				blank = true;
			else if (blank_corners && i == length - 1)
				blank = true;

			// Only add a vertex if the texture has changed, or this is the
			// first/last vert
			if (last_blank != blank || i == 0 || i == length) {
				// Add verts for this top and bottom of side separately, since
				// they each have a different texture coordinate y
				addVert(x, start_y, z);
				addVert(uvx, (float) start_y / TextureType.WINDOW_SEGMENTS);
				addVert(x, start_y + height, z);
				addVert(uvx, (float) (start_y + height) / TextureType.WINDOW_SEGMENTS);
			}

			// Advance the texture only across window columns
			if (!blank && i != length)
				uvx += (1.f / TextureType.WINDOW_SEGMENTS);

			x += step_x;
			z += step_z;
		}
		
		primitiveEnd();

		// The next wall reads this to continue the texture around the corner, starting one segment
		// back.
		_lastUVX = uvx;
	}

	// Constructs a cube with a bottom face, so it can be seen from underneath
	private void constructCubeWithBottom(float x1, float x2, float z1, float z2, float y1, float y2) {
		constructCube(x1, x2, z1, z2, y1, y2);

		// The bottom face is what makes overhanging trims and ledges visible from below.
		float[] vBot = { x1, y1, z2, 0, 0, 
				         x1, y1, z1, 0, 0, 
				         x2, y1, z2, 0, 0, 
				         x2, y1, z1, 0, 0 };
		
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black, vBot);
	}

	// Draws a single cube
	private void constructCube(float x1, float x2, float z1, float z2, float y1, float y2) {
		// Total of 10 vertices * 5 = 50 floats
		float[] vSides = { 
				x1, y1, z1, 0, 0, x1, y2, z1, 0, 0,
				x2, y1, z1, 0, 0, x2, y2, z1, 0, 0,
				x2, y1, z2, 0, 0, x2, y2, z2, 0, 0, 
				x1, y1, z2, 0, 0, x1, y2, z2, 0, 0, 
				x1, y1, z1, 0, 0, x1, y2, z1, 0, 0
		};

		// Calculate sides' uv's
		for (int i = 0; i < 10; i++)
			vSides[i * 5 + 3] = (vSides[i * 5] + vSides[i * 5 + 2]) / TextureType.WINDOW_SEGMENTS;

		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black, vSides);
		
		// Top cap
		float[] vCap = { x1, y2, z1, 0, 0, x1, y2, z2, 0, 0, 
						 x2, y2, z1, 0, 0, x2, y2, z2, 0, 0 };
		
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Black, vCap);

		// Bounds grow whenever a cube rises above them, so roof parts above the building's nominal
		// height stay inside _box.
		_box.setMaxY(Math.max(_box.max.y, y2));
	}

	// Builds a roof tier, recursing inwards while there is room
	void constructRoof(float left, float right, float front, float back, float bottom) {
		Addon addon = Addon.None;
		final int buildingHeight = (int)bottom;
		_roofTiers++;
		final int max_tiers = buildingHeight / 10;
		final int width = (int)(right - left);
		final int depth = (int)(back - front);
		// _roofTiers is counted across the recursion and reset per building, so successive tiers
		// are 4, 3, 2... units tall.
		final int height = 5 - _roofTiers;

		// Only tall buildings get roof addons
		if (bottom > 35) {
			// Time is only tried on the first roof tier. The random pick uses length - 1, which
			// leaves out Time, the last constant, so Time must stay last in Addon. None can still
			// be picked.
			if (_roofTiers == 1 && rnd.nextInt(2) == 0 && Math.max(width, depth) >= 12)
				addon = Addon.Time;
			else
				addon = Addon.values()[rnd.nextInt(Addon.values().length - 1)];
		}

		constructCube(left, right, front, back, bottom, bottom + height);

		if (addon == Addon.Logo && !_have_logo && numLogos > 0) {
			Direction face;

			if (width > depth) {
				if (rnd.nextBoolean())
					face = Direction.North;
				else
					face = Direction.South;
			} else {
				if (rnd.nextBoolean())
					face = Direction.East;
				else
					face = Direction.West;
			}

			final Color color = ColorFactory.nextLightColor();

			switch (face) {
			// Only add one Logo per building
			case North:
				constructLogo(bottom, left, back, right, back, color);
				break;
			case West:
				constructLogo(bottom, left, front, left, back, color);
				break;
			case South:
				constructLogo(bottom, right, front, left, front, color);
				break;
			case East:
				constructLogo(bottom, right, back, right, front, color);
				break;
		    default:
			    break;
			}

		} else if (addon == Addon.Trim) {
			constructTrim(bottom, rnd.nextInt(2) + 1, left, front, right, back);
		} else if (addon == Addon.Lights && !_have_lights) {
			// Only one set of lights per building
			constructLights(bottom, left, front, right, back);
		} else if (addon == Addon.Time && !Game.FREE) {
			Direction face;

			if (width > depth) {
				if (rnd.nextBoolean())
					face = Direction.North;
				else
					face = Direction.South;
			} else {
				if (rnd.nextBoolean())
					face = Direction.East;
				else
					face = Direction.West;
			}

			switch (face) {
			case North:
				_out.add(tdf.constructTextDisplay(bottom, right, back, left, back, TextDisplayFactory.TextType.Time));
				break;
			case West:
				_out.add(tdf.constructTextDisplay(bottom, left, back, left, front, TextDisplayFactory.TextType.Time));
				break;
			case South:
				_out.add(tdf.constructTextDisplay(bottom, left, front, right, front, TextDisplayFactory.TextType.Time));
				break;
			case East:
				_out.add(tdf.constructTextDisplay(bottom, right, front, right, back, TextDisplayFactory.TextType.Time));
			    default: 
			    	break;
			}
		}

		// Each recursion steps the roof in by 1 on every side. Only the innermost tier gets the
		// helipad, air conditioners and radio tower.
		float ac_base = bottom + height;

		// Keep stepping the roof inwards while it is large enough
		if (width > 7 && depth > 7 && _roofTiers < max_tiers)
			constructRoof(left + 1, right - 1, front + 1, back - 1, ac_base);
		else {
			boolean helipad = false;
			if (rnd.nextInt(10) == 0) {
				helipad = true;
				// Put a helipad on it.
				float hp_size = rnd.nextFloat(4, 6);
				int max_hp_x = width, max_hp_y = depth;
				float hp_x = left + rnd.nextInt(max_hp_x);
				float hp_y = front + rnd.nextInt(max_hp_y);

				if (hp_x + hp_size > right)
					hp_x = right - hp_size;

				if (hp_y + hp_size > back)
					hp_y = back - hp_size;

				constructHelipad( ac_base, hp_x, hp_y, hp_x + hp_size, hp_y + hp_size );
				
				// Used to keep AC units off the helipad
				helipadBoxTmp.set(hp_x, -Float.MAX_VALUE, hp_y, hp_x + hp_size, Float.MAX_VALUE, hp_y + hp_size);
			}

			// Put air conditioners on top for fun
			final int air_conditioners = buildingHeight / 15;

			// One unit per 15 of this tier's base height: base 47 gives 3. A unit that overlaps
			// the helipad is dropped, not moved.
			for (int i = 0; i < air_conditioners; i++) {
				// AC size is 1-4 units, height 1-3 units
				final float ac_size = (rnd.nextInt(30) + 10) / 10f;
				final float ac_height = rnd.nextInt(20) / 10f + 1;

				float ac_x = left + rnd.nextInt(width);
				float ac_y = front + rnd.nextInt(depth);

				// Check that we are not going to go off the edge of the roof
				if (ac_x + ac_size > right)
					ac_x = right - ac_size;

				if (ac_y + ac_size > back)
					ac_y = back - ac_size;

				// The helipad box spans all y, so any unit overlapping its footprint is rejected
				// whatever its height.
				if (!helipad || !helipadBoxTmp.intersects(boxTmp.set( ac_x, ac_base, ac_y, ac_x + ac_size, ac_base + ac_height, ac_y + ac_size)))
					constructCube(ac_x, ac_x + ac_size, ac_y, ac_y + ac_size, ac_base, ac_base + ac_height);
			}

			if (ac_base > RADIOTOWER_REQ_HEIGHT) {
				// Radio tower at the roof's centre
				final float rt_height = rnd.nextInt(7) + 12;
				constructRadioTower( (left + right) / 2f, ac_base, (front + back) / 2f, rt_height);

				float max_height = ac_base + rt_height;
				_box.setMaxY(Math.max(_box.max.y, max_height));
			}

			// Bounds always cover the top roof tier, even with no radio tower.
			_box.setMaxY(Math.max(_box.max.y, ac_base));
		}
	}

	private void constructHelipad(float y, float x1, float z1, float x2, float z2) {
		float w = x2 - x1;
		float h = z2 - z1;
		final float diff = Math.abs(w - h) / 2f;

		// Make sure no chance of skewing, perfect square
		if (diff > 0.01f) {
			// w always ends as the shorter side, so hw is half the square's side: a 5 by 4 pad is
			// trimmed to 4 by 4.
			if (w > h) {
				x1 += diff;
				x2 -= diff;
				w = h;
			} else {
				z1 += diff;
				z2 -= diff;
			}
		}

		final float hw = w / 2f;

		// Raised by DECO_OFFSET so the pad and its lights sit above the roof surface.
		final float decalY = y + DECO_OFFSET;
		
		addPrimitive(GL20.GL_TRIANGLE_STRIP, TextureType.Helipad, 
				x1, decalY, z1, 0, 0, 
				x1, decalY, z2, 0, 1, 
				x2, decalY, z1, 1, 0, 
				x2, decalY, z2, 1, 1);

		Color color = ColorFactory.hslToRgb(0, 0.8f, 0.4f); // Really strong
																// red
		DecalDrawable light;

		// Lights on the corners or at the middle of the edges
		final boolean useEdge = rnd.nextBoolean();

		// Add 4 lights
		for (int i = 0; i < 4; i++) {
			light = new DecalDrawable(1, 1, new TextureRegion(Game.textures.get(TextureType.Light)), GL20.GL_ONE, GL20.GL_ONE, DecalDrawable.ComponentType.FollowCam);

			// useEdge true puts the lights on the corners. False puts them at the edge midpoints,
			// hw in from a corner.
			switch (i) {
			case 0:
				light.setPosition(x1, decalY, useEdge ? z1 : z1 + hw);
				break;
			case 1:
				light.setPosition(useEdge ? x2 : x2 - hw, decalY, z1);
				break;
			case 2:
				light.setPosition(x2, decalY, useEdge ? z2 : z2 - hw);
				break;
			case 3:
				light.setPosition(useEdge ? x1 : x1 + hw, decalY, z2);
				break;
		    default:
			    break;
			}

			light.setColor(color.r, color.g, color.b, color.a);
			addDecal(light);
		}

	}

	private void constructTrim( float y, float h, float x1, float z1, float x2, float z2 ) {
		// Points go round the rectangle x1z1, x2z1, x2z2, x1z2.
		constructTrim( y, h, x1, z1, x2, z1, x2, z2, x1, z2 );
	}
	private void constructTrim( float y, float h, float ... verts )
	{
		final int TRIM_SEGMENTS = TextureType.TRIM_SEGMENTS;
		// A random row of the trim texture. The bottom vertex uses v2 and the top v1.
		final float v1 = rnd.nextInt(TRIM_SEGMENTS)/(float)TRIM_SEGMENTS;
		final float v2 = v1 + 1/(float)TRIM_SEGMENTS;
		
		// u continues along the trim from point to point
		float u = 0;
		float distance;
		
		// Points are x, z pairs. The loop runs points + 1 times and wraps by modulo, so the strip
		// closes on its first point.
		final int points = verts.length / 2; // 2 coords for each point
		float lastX = verts[ (points - 1) * 2 ];
		float lastZ = verts[ (points - 1) * 2 + 1];
		
		float x, z, nextX, nextZ;
		
		primitiveStart( GL20.GL_TRIANGLE_STRIP, TextureType.Trim );
		
		Vector2 offset;
		
		for ( int i = 0; i < points + 1; i++ )
		{
			x = verts[ (i % points) * 2 ];
			z = verts[ (i % points) * 2 + 1];
			
			nextX = verts[ ( (i+1) % points) * 2 ];
			nextZ = verts[ ( (i+1) % points) * 2 + 1];
			
			// No u for first point
			if ( i > 0 )
			{
				// u grows 0.1 per unit of distance.
				distance = Utils.dst(x, z, lastX, lastZ);
				final float tex_scale = 0.1f;
				u += distance * tex_scale;
			}
			
			// Push the point outwards along the corner bisector
			offset = tmp1.set(lastX - x, lastZ - z).nor().add( tmp2.set(nextX - x, nextZ - z).nor()).nor().scl(-0.5f);
			
			// The offset points opposite the sum of the two unit edge directions, half a unit
			// long, so each corner is pushed outwards.
			addVert( offset.x + x, y, offset.y + z, u, v2 );
			addVert( offset.x + x, y + h, offset.y + z, u, v1 );

			lastX = x;
			lastZ = z;
		}
		
		primitiveEnd();
	}
	
	
	private void constructLights(float y, float x1, float z1, float x2, float z2) {
		float minX = x1 - DECO_OFFSET;
		float minZ = z1 - DECO_OFFSET;
		float maxX = x2 + DECO_OFFSET;
		float maxZ = z2 + DECO_OFFSET;
		// Lights are raised by half their size so each decal's lower edge sits at y. They sit
		// DECO_OFFSET outside each roof corner.
		float hSize = LIGHT_SIZE/2f;
		
		Color color = ColorFactory.nextLightColor();

		DecalDrawable decal;

		// Add 4 decals
		for (int i = 0; i < 4; i++) {
			decal = new DecalDrawable(LIGHT_SIZE, LIGHT_SIZE, 
					new TextureRegion(Game.textures.get(TextureType.Light)), 
					GL20.GL_ONE, GL20.GL_ONE, DecalDrawable.ComponentType.FollowCam);

			switch (i) {
			case 0:
				decal.setPosition( minX, y + hSize, minZ );
				break;
			case 1:
				decal.setPosition( maxX, y + hSize, minZ );
				break;
			case 2:
				decal.setPosition( maxX, y + hSize, maxZ );
				break;
			case 3:
				decal.setPosition( minX, y + hSize, maxZ );
				break;
		    default:
			    break;
			}

			decal.setColor(color.r, color.g, color.b, color.a);
			addDecal(decal);
		}

		_have_lights = true;
	}

	private void constructLogo(float y, float x1, float z1, float x2,
			float z2, Color color) {
		final int logosPerTex = TextureType.LOGO_SEGMENTS;
		int logoID = rnd.nextInt(numLogos);

		// Logos beyond the first texture are in the second one
		TextureType texType = TextureType.Logos;

		// Logo IDs past one texture's capacity continue in Logos2: with n logos per texture, ID n
		// + 2 is row 2 of Logos2.
		if (logoID >= logosPerTex) {
			texType = TextureType.Logos2;
			logoID %= logosPerTex;
		}

		final float length = Utils.dst(x1, z1, x2, z2);
		// Scale the height to a sensible length / height ratio
		final float height = length / 8f * 1.5f;
		// Height is 0.1875 of the length: a 16-unit wall gives a logo 3 tall.
		final float u1 = 0;
		final float u2 = 1;
		final float v1 = logoID / (float)logosPerTex;
		final float v2 = v1 + 1/(float)logosPerTex;

		final Texture tex = Game.textures.get(texType);

		// v2 and v1 are passed swapped, flipping the region vertically.
		final TextureRegion texReg = new TextureRegion(tex, u1, v2, u2, v1);
		final DecalDrawable logo = new DecalDrawable(length, height, texReg,
				true);

		// Centred on the wall segment and raised half its height, so its bottom edge is at y.
		logo.setPosition((x1 + x2) / 2f, height / 2f + y, (z1 + z2) / 2f);

		final float angle = (float) Math
				.atan2(-(z2 - z1), x2 - x1);
		logo.rotateY((float) Math.toDegrees(angle));

		// Push the logo out from the wall along its normal
		Vector3 position = logo.getPosition();
		// Pushed DECO_OFFSET off the wall, perpendicular to its length.
		position.x += Math.sin(angle) * DECO_OFFSET;
		position.z += Math.cos(angle) * DECO_OFFSET;

		logo.setColor(color.r, color.g, color.b, color.a);
		addDecal(logo);

		_have_logo = true;
	}
	
	private void constructRadioTower(float x, float y, float z, final float h) {
		final float offset = h / 15f;
		
	    // The tip comes first, then four base corners, the first repeated to close the fan. offset
	    // = h / 15, so h 15 gives a base 2 wide.
	    float[] verts = {
		    x, y + h, z, 0, 1,
		    x - offset, y, z - offset, 1, 0,
		    x + offset, y, z - offset, 0, 0,
		    x + offset, y, z + offset, 1, 0,
		    x - offset, y, z + offset, 0, 0,
		    x - offset, y, z - offset, 1, 0,
		};
		
		// Pyramid drawn as a triangle fan from the tip
	    addPrimitive(GL20.GL_TRIANGLE_FAN, TextureType.Black, verts);
	    
	    final DecalDrawable decal;
	    final float decalSize = 5f;
	    
	    decal = new DecalDrawable(decalSize, decalSize, new TextureRegion(
	    		Game.textures.get(TextureType.Light)), GL20.GL_ONE, GL20.GL_ONE, 
				DecalDrawable.ComponentType.FollowCam,
				DecalDrawable.ComponentType.Blink);
	    	
	    decal.setPosition(x, y + h, z);
	    decal.setColor(1f, 0.75294118f, 0.627451f, 1f);
		addDecal(decal);
	}

	// True if any x, z coord lies outside the high-detail zone. The y values
    // are discarded completely.
	private boolean isLofi(float x1, float z1, float x2, float z2) {
		// Strict comparisons: a coordinate exactly on lofiZone or lofiZone2 counts as low detail.
		// With worldSize 200 and worldLofi 20, high detail is 20 to 180 exclusive.
		return !(x1 > lofiZone && x1 < lofiZone2
				&& x2 > lofiZone && x2 < lofiZone2
				&& z1 > lofiZone && z1 < lofiZone2 
				&& z2 > lofiZone && z2 < lofiZone2 );
	}
}
