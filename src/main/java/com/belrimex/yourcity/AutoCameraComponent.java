/*
 * Moves the camera on its own using one of up to three controllers: following streets, circling a
 * point above the city, or swaying at a fixed intersection. loadPrefs builds the controller list
 * from preferences and picks a random start. update runs a two-state machine: after 30 s it fades
 * out, switches to the next controller once the 1 s fade ends, and fades back in. It then forwards
 * the speed-scaled delta to the active controller. Controllers initialise lazily on their first
 * update after a reset, reading Game.world and placing the camera.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.belrimex.yourcity.utils.MyRandom;

public class AutoCameraComponent implements Camera.CameraComponent {

  /**
   * Seconds spent on one controller before a switch is attempted.
   */
  private static final float CHANGE_TIME = 30f;
  private static final float FADE_TIME = 1f;
  private State state = State.Normal;
  private float timer;
  private float userSpeed = 1f;

  private Controller[] controllers;
  private int index;
  
  public AutoCameraComponent() {
    loadPrefs();
  }

  public void loadPrefs() {
    Preferences prefs = Game.preferences;
    // Stored as a percentage, so 150 gives 1.5 and 50 gives half speed.
    userSpeed = prefs.getCameraSpeed() / 100f;
    Array<AutoCameraComponent.Controller> cc = new Array<>();
    if(!Game.FREE) {
      if(prefs.getCameraModeStreet()) {
        cc.add(new StreetController());
      }
      if(prefs.getCameraModeCircle()) {
        cc.add(new CircleController());
      }
      if(prefs.getCameraModeStationary()) {
        cc.add(new StationaryController());
      }
    }
    // A free build, or one with every mode turned off, always gets a street controller, so the
    // array is never empty.
    if(cc.size == 0) {
      cc.add(new StreetController());
    }
    controllers = cc.toArray(Controller.class);
    index = Game.rnd.nextInt(controllers.length);
    reset();
  }

  @Override
  public void update(Camera parent, float delta) {
    timer += delta;
    switch(state) {
      case Normal:
        if(timer >= CHANGE_TIME) {
          // The modulo keeps the overshoot, so 30.02 becomes 0.02. With a single controller the
          // timer just wraps and no fade happens.
          timer %= CHANGE_TIME;
          if(controllers.length > 1) {
            state = State.FadeOut;
            Game.renderSystem.fadeOut(FADE_TIME);
          }
        }
        break;
      case FadeOut:
        if(timer >= FADE_TIME) {
          timer %= FADE_TIME;
          state = State.Normal;
          Game.renderSystem.fadeIn(FADE_TIME);
          // The controller is swapped while the screen is faded out. nextController's reset then
          // sets the timer back to 0, replacing the remainder kept above.
          nextController();
        }
        break;
    }
    // Only controller motion is scaled; the switch and fade timers above use the raw delta.
    float f = delta * userSpeed;
    controllers[index].update(parent, f);
  }

  public void nextController() {
    index = (index + 1) % controllers.length;
    reset();
  }

  @Override
  public void reset() {
    timer = 0;
    controllers[index].reset();
  }

  private enum State {
    Normal, FadeOut
  };

  private static abstract class Controller {
    private boolean init = true;
    protected final MyRandom rnd = Game.rnd;
    protected static final float PI2 = (float) (2f * Math.PI);

    /**
     * init is deferred to the first update after construction or reset because it needs the
     * camera. It must run before update0 so the controller's fields are set.
     */
    public void update(Camera camera, float delta) {
      if(init) {
        init(camera);
        init = false;
      }
      update0(camera, delta);
    }

    public void reset() {
      init = true;
    }

    protected abstract void update0(Camera camera, float delta);
    protected abstract void init(Camera parent);
  }

  private static class CircleController extends Controller {

    // Half-size of the box around the world center the circle center is picked from
    private static final float CENTER_BOX = 128f;
    private static final float CIRCLE_SPEED = 50f; // In world units per
                                                   // second
    // The X-rotation goes from MIN_XROT at MIN_HEIGHT to MAX_XROT at
    // MAX_HEIGHT
    private static final float MAX_XROT = -22.5f;
    private static final float MIN_XROT = MAX_XROT / 4f;
    private static final float RISE_SPEED = 2f;
    private static final float MAX_RAD = 160f;
    private static final float MIN_RAD = 96f;
    private static final float MIN_HEIGHT = 16f;
    private static final float MAX_HEIGHT = 72f;

    private final Vector2 center = new Vector2();
    private float radius;
    private float parameter;
    private float mul;
    private boolean reverse;
    private float height;

    @Override
    protected void update0(Camera camera, float delta) {
      if(reverse) {
        // Java's % keeps the sign of the left operand, so in reverse the parameter stays between
        // -2π and 0; cos and sin accept either.
        parameter = (parameter - mul*delta) % PI2;
      } else {
        // mul is in radians per second, so the linear speed is radius*mul = 50/2π, about 8 units
        // per second for any radius. For example, radius 100 gives mul ≈ 0.08 and a lap of about
        // 79 s.
        parameter = (parameter + mul*delta) % PI2;
      }
      float x = radius * (float) Math.cos(parameter) + center.x;
      float y = radius * (float) Math.sin(parameter) + center.y;
      camera.position.set(x, height, y);
      // Push the camera up to the max height or just above
      if(height < MAX_HEIGHT)
        height += RISE_SPEED * delta;
      // Linear interpolate between min and max rot based on how high we currently 
      // are between min and max height
      float fx = (height - MIN_HEIGHT) / (MAX_HEIGHT - MIN_HEIGHT);
      // Example: at height 44, fx = 0.5 and xrot = -5.625 + 0.5 × (-16.875) ≈ -14.06 degrees.
      float xrot = MIN_XROT + fx * (MAX_XROT - MIN_XROT);
      camera.setXRot(xrot);
      // The yaw is the angle of the camera's offset from the center, so the heading turns with the
      // camera as it orbits.
      camera.setYRot((float) Math.toDegrees(Math.atan2(x - center.x, y - center.y)));
    }

    @Override
    protected void init(Camera camera) {
      Entity.ManDistCullStrategy.setAxisPass(false);
      // Example: a world of size 512 gives a center picked in 128..384 on both axes.
      float hSize = Game.world.size / 2f;
      float x = rnd.nextFloat(hSize - CENTER_BOX, hSize + CENTER_BOX);
      float y = rnd.nextFloat(hSize - CENTER_BOX, hSize + CENTER_BOX);
      center.set(x, y);
      radius = rnd.nextFloat(MIN_RAD, MAX_RAD);
      parameter = rnd.nextFloat(0, PI2);
      mul = CIRCLE_SPEED / (PI2 * radius);
      reverse = rnd.nextBoolean();
      // Starting low, the camera climbs 56 units at 2 per second and reaches the top after 28 s of
      // scaled time.
      height = rnd.nextBoolean() ? MIN_HEIGHT : MAX_HEIGHT; 
    }
  }

  private static class StreetController extends Controller {

    private static final byte[] ROADS = { World.ROAD, World.ROAD | World.FLAG_VERT };
    private static final float MIN_HEIGHT = 30f;
    private static final float MAX_HEIGHT = 40f;
    private static final float XROT = -11.25f;
    private static final float CORNER_TIME = 3f;
    /**
     * pathLength is stored in seconds. A 48-unit straight takes 48/8 = 6 s, while any turn takes
     * CORNER_TIME.
     */
    private static final float SPEED = 8f;
    private static final float OSCILLATE_SPEED = 0.2f;
    private static final float OSCILLATE_AMOUNT = 11.25f;

    /**
     * Seconds elapsed on the current path. pathLength is its total duration, and their ratio is
     * the curve parameter t.
     */
    private float pathParam;
    private float pathLength;
    private Direction lastDirection = Direction.North;
    /**
     * Control points: two for a straight segment, three for a quadratic curve through a turn;
     * points holds how many are in use.
     */
    private final Vector3[] cp = new Vector3[3];
    private int points;
    private Array<Entity> roads = new Array<>();
    private boolean oscillate = true;
    private float oscillateParam;
    private final Array<Direction> validDirections = new Array<>();

    public StreetController() {
      for(int i = 0; i < cp.length; i++)
        cp[i] = new Vector3();
    }

    @Override
    protected void update0(Camera camera, float delta) {
      float d = delta;
      // Carries leftover time into the following paths. For example, pathParam 5.9 of 6 with delta
      // 0.3 ends the path, and the new path starts at 0.2.
      while(d > 0f) {
        pathParam += d;
        if(pathParam > pathLength) {
          d = pathParam - pathLength;
          createPath(camera);
        } else {
          d = 0f;
        }
      }
      move(camera, delta);
    }

    @Override
    protected void init(Camera parent) {
      Entity.ManDistCullStrategy.setAxisPass(true);
      World world = Game.world;
      int x = world.camZone;
      int y = world.size - x;
      // Collects road entities inside the camera zone, the square bounded by camZone and size -
      // camZone on each axis.
      world.entities.get(roads, x, x, y, y, ROADS);
      Vector3 c;
      // Draws roads until one has a center cell with FLAG_CAM, so at least one such road must
      // exist in the zone.
      do {
        c = roads.random().box.getCenter();
      } while(!world.data.isSet((int) c.x, (int) c.z, World.FLAG_CAM));
      float h = rnd.nextFloat(MIN_HEIGHT, MAX_HEIGHT);
      parent.position.set((int) c.x, h, (int) c.z);
      // All control points start at this position. The first createPath reads cp[points - 1], and
      // points keeps its old value across resets, so every entry must hold the start.
      for(Vector3 v : cp) {
        v.set(parent.position);
      }
      parent.setXRot(XROT);
      if(rnd.nextBoolean()) {
        oscillate = true;
        oscillateParam = rnd.nextFloat(PI2);
      } else
        oscillate = false;
      pathParam = 0f;
      pathLength = 0f;
    }

    private void move(Camera camera, float delta) {
      float x, y, z, dx, dz;
      float t = pathParam/pathLength;
      if(points == 2) {
        x = cp[0].x + t*(cp[1].x - cp[0].x);
        y = cp[0].y + t*(cp[1].y - cp[0].y);
        z = cp[0].z + t*(cp[1].z - cp[0].z);
        dx = cp[1].x - cp[0].x;
        dz = cp[1].z - cp[0].z;
      } else if(points == 3){
        // Quadratic Bézier with the intersection center as the middle control point; dx and dz are
        // its derivative, giving the travel direction.
        x = (1-t)*(1-t)*cp[0].x + 2*(1-t)*t*cp[1].x + t*t*cp[2].x;
        y = (1-t)*(1-t)*cp[0].y + 2*(1-t)*t*cp[1].y + t*t*cp[2].y;
        z = (1-t)*(1-t)*cp[0].z + 2*(1-t)*t*cp[1].z + t*t*cp[2].z;
        dx = 2*(1-t)*(cp[1].x - cp[0].x) + 2*t*(cp[2].x - cp[1].x);
        dz = 2*(1-t)*(cp[1].z - cp[0].z) + 2*t*(cp[2].z - cp[1].z);
      } else {
        throw new IllegalArgumentException();
      }
      float angleOffset = 0f;
      if(oscillate) {
        oscillateParam = (oscillateParam + OSCILLATE_SPEED*delta) % PI2;
        angleOffset = (float) Math.sin(oscillateParam) * OSCILLATE_AMOUNT;
      }
      // Heading is 180 plus the travel angle, with sway of up to ±11.25 degrees added. For
      // example, moving toward +z gives atan2(0,1) = 0 and a yaw of 180.
      camera.setYRot(180f + (float) Math.toDegrees(Math.atan2(dx, dz)) + angleOffset);
      camera.position.set(0.5f + x, y, 0.5f + z);
    }

    private void createPath(Camera parent) {
      pathParam = 0f;
      World world = Game.world;
      Vector3 position = parent.position;
      // Start where the previous path ended
      cp[0].set(cp[points == 0 ? 0 : points - 1]);
      int x = (int) cp[0].x;
      int y = (int) cp[0].z;
      Direction nextDirection;
      // Inside an intersection area but not on a road cell, the camera walks on in the current
      // direction until a FLAG_CNT cell, which becomes the turn point. North decrements y and
      // South increments it.
      if(!world.data.isSet(x, y, World.ROAD) && world.data.isSet(x, y, World.INTERSECT)) {
        // First, advance to the intersection
        while(!world.data.isSet(x, y, World.FLAG_CNT)) {
          switch(lastDirection) {
            case North:
              y--;
              break;
            case South:
              y++;
              break;
            case East:
              x++;
              break;
            case West:
              x--;
              break;
          }
        }
        // Now we are at an intersection, choose a new direction
        cp[1].set(x, position.y, y);
        validDirections.addAll(world.data.getAdjacent(x, y, 1, 1, World.FLAG_CAM));
        // Don't want to return to road we came from
        validDirections.removeValue(lastDirection.invert(), true);
        // nextInt(6) > 0 holds for 5 of its 6 values, so the camera goes straight about 5 times in
        // 6 when that is allowed.
        if(validDirections.contains(lastDirection, true) && rnd.nextInt(6) > 0) {
          // Usually continue along current street
          nextDirection = lastDirection;
        } else {
          // Choose randomly
          nextDirection = validDirections.get(rnd.nextInt(validDirections.size));
        }
        // Now advance along the chosen road
        while(world.data.isSet(x, y, World.INTERSECT)) {
          switch(nextDirection) {
            case North:
              y--;
              break;
            case South:
              y++;
              break;
            case East:
              x++;
              break;
            case West:
              x--;
              break;
          }
        }
        // Build 3 point path and calculate the length
        cp[2].set(x, position.y, y);
        if(nextDirection == lastDirection) {
          //If continuing along the same street, have a 2 point path
          cp[1].set(cp[2]);
          pathLength = cp[0].dst(cp[1]) / SPEED;
          points = 2;
        } else {
          pathLength = CORNER_TIME; 
          points = 3;
        }
      } else if(world.data.isSet(x, y, World.ROAD)) {
        validDirections.addAll(world.data.getAdjacent(x, y, 1, 1, World.FLAG_CAM));
        // Don't want to return to road we came from
        validDirections.removeValue(lastDirection.invert(), true);
        // Choose randomly
        nextDirection = validDirections.get(rnd.nextInt(validDirections.size));
        // Now advance along the chosen road
        while(world.data.isSet(x, y, World.ROAD)) {
          switch(nextDirection) {
            case North:
              y--;
              break;
            case South:
              y++;
              break;
            case East:
              x++;
              break;
            case West:
              x--;
              break;
          }
        }
        // Build 2 point path and calculate the length
        cp[1].set(x, position.y, y);
        pathLength = cp[0].dst(cp[1]) / SPEED;
        points = 2;
      } else {
        // Not even on a road
        throw new IllegalStateException("camera not on road");
      }
      validDirections.clear();
      // Save the direction for next step
      lastDirection = nextDirection;
    }
  }

  private static class StationaryController extends Controller {

    private static final float HEIGHT = 32;
    private static final byte[] INTERSECTIONS = { World.INTERSECT };
    // The speed the camera oscillates from side to side
    private static final float ROT_SPEED = 0.2f;
    
    private float angle;
    private float oscillation;
    private Array<Entity> intersections = new Array<>();

    @Override
    protected void update0(Camera camera, float delta) {
      // Rotate in a sinusoidal motion ...
      oscillation = (oscillation + ROT_SPEED * delta) % PI2;
      // ... between a small arc (11.25 degrees) to either side of the starting angle
      camera.setYRot(angle + (float) Math.sin(oscillation) * 11.25f);
    }

    @Override
    protected void init(Camera camera) {
      Entity.ManDistCullStrategy.setAxisPass(true);
      World world = Game.world;
      int cX = world.camZone;
      int cY = world.size - cX;
      world.entities.get(intersections, cX, cX, cY, cY, INTERSECTIONS);
      Vector3 v;
      do {
        v = intersections.random().box.getCenter();
      } while (!world.data.isSet((int) v.x, (int) v.z, World.FLAG_CAM));
      camera.position.set(v.x+0.5f, HEIGHT, v.z+0.5f);
      camera.setXRot(-11.25f);
      // The yaw chosen below follows StreetController's heading convention. For example, moving
      // north decreases z, atan2(0,-1) = 180, and 180 + 180 wraps to 0.
      Direction direction = world.data.getAdjacent((int)v.x, (int)v.z, 1, 1, World.FLAG_CAM).random();
      // Face the camera based on a randomly chosen adjacent road direction
      switch(direction) {
        case East:
          angle = 270;
          break;
        case North:
          angle = 0;
          break;
        case South:
          angle = 180;
          break;
        case West:
          angle = 90;
          break;
      }
      oscillation = rnd.nextFloat(PI2);
    }
  }
}
