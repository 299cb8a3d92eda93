/*
 * Builds a pseudo-3D road from per-track segment data and renders it. Each draw projects up to
 * drawDistance segments ahead of the camera into a staging buffer and uploads it to one mesh. It
 * then walks back from the far end, alternating mesh draws with sprite draws for scenery and cars,
 * so nearer road covers farther sprites. The course is a loop of stages: each stage is trackSize
 * segments of a track, followed by a fork or bridge section when enabled, and path maps each stage
 * to a track. update fills path as the player picks a fork side, and the camera, fork choice and
 * frame counter are state shared by update, draw and the z-index helpers.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.cars.Car;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.databases.Scenery;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Road {
    
    //world constants
    public static final int MAX_DRAW_DISTANCE = 300;
    
    /**
     * Two thirds of the maximum, 200 segments, handed out by getDefaultDrawDistance when more than
     * one local player shares the screen.
     */
    public static final int ALT_DRAW_DISTANCE = MAX_DRAW_DISTANCE * 2 / 3;
    
    /**
     * World z units per segment; every z given to the index helpers is divided by it.
     */
    public static final int SEGMENT_SIZE = 150;
    public static final int STRIP_SIZE = 4;
    /**
     * Width of each road half; a half spans from split to split + ROAD_WIDTH away from the centre,
     * which isPlayerOnTrack tests.
     */
    public static final int ROAD_WIDTH = 1150;
    
    /**
     * Fork section sizes in segments, counted from the end of a stage's track part: the side is
     * decided 550 segments in, the unchosen side stops being drawn at 900, and colours and the
     * road offset blend over the 300 segments after the decision point.
     */
    public static final int FORK_SIZE = 1250;
    public static final int FORK_DECISION = 550;
    public static final int FORK_VANISH = 900;
    public static final int FORK_TRANSITION_LENGTH = 300;
    
    /**
     * Bridge section in segments; the colour blend starts 100 segments into it and runs for 200.
     */
    public static final int BRIDGE_SIZE = 400;
    public static final int BRIDGE_TRANSITION_START = 100;
    public static final int BRIDGE_TRANSITION_LENGTH = 200;
    
    /**
     * Divisor on each segment's dx while curvature accumulates, so a dx of 8 adds 1 to the
     * per-segment x step.
     */
    public static final float CURVE_SMOOTHING = 8.0f;
    public static final float FOG_START = 0.75f;
    public static final float ONE_METER = 225;
    
    /**
     * Columns of segmentdata rows: the running screen-y clip height, the segment's accumulated
     * world x and y, and its split.
     */
    private static final int SD_CLIP = 0;
    private static final int SD_WORLD_X = 1;
    private static final int SD_WORLD_Y = 2;
    private static final int SD_SPLIT = 3;
    
    /**
     * Values of forkChoice; it returns to FORK_UNDECIDED whenever update sees the player back on a
     * track part.
     */
    private static final int FORK_UNDECIDED = 64;
    private static final int FORK_RIGHT = 128;
    private static final int FORK_LEFT = 256;
    
    
    /**
     * Cars drawn on this road; draw sorts this list in place every frame.
     */
    private ArrayList<Car> cars;
    private Mesh trackMesh;

    /**
     * vectors holds the four edge points of one segment as x, y, z triples, projected in place;
     * qcoords holds the four projective q values of one quad.
     */
    private float[] vectors, qcoords;
    /**
     * buffer stages 72 floats per segment (12 vertices of 6 floats) before upload; segmentdata
     * keeps per-segment values read back while drawing sprites.
     */
    private float[][] buffer, segmentdata;

    /**
     * fork holds two copies of the fork section; getSegment uses index 1 only for FORK_LEFT.
     */
    private TrackData[] tracks, fork;
    private TrackData bridge;
    
    private final boolean hasForks;
    private final boolean hasBridges;
    
    /**
     * Segments in the track part of each stage; getStageSize adds the fork or bridge size, and
     * getLapSize multiplies that by the number of stages.
     */
    private final int trackSize;
    /**
     * M32 set to 1 makes the projected w equal to z, so Matrix4.prj divides x and y by depth;
     * setFov fills the two scale entries.
     */
    private Matrix4 projection;
    private int screenWidth, screenHeight;
    /**
     * forkChoice starts at 0, none of the FORK_ values, until update first sees a player on a
     * track part.
     */
    private int frameCount, drawDistance, fogStart, forkChoice;
    
    /**
     * path maps stage index to an index into tracks, or -1 for a fork stage not yet chosen;
     * trackIds maps an index into tracks to its Globals.TRACK_FILES index.
     */
    private int[] path, trackIds;
    
    
    //top level constructors
    public Road(int[] tracks, int trackSize, boolean forks, boolean bridges, boolean reverse) {
        this.trackSize = trackSize;
        this.hasForks = forks;
        // Bridges are kept only without forks, so a stage never gets both sections.
        this.hasBridges = !forks && bridges;
        
        this.tracks = new TrackData[tracks.length];
        this.trackIds = new int[tracks.length];
        
        for (int i = 0; i < tracks.length; i++) {
            this.tracks[i] = new TrackData(Globals.TRACK_FILES[tracks[i]], 5000, reverse, reverse);
            this.trackIds[i] = tracks[i];
        }
        
        initialize();
    }
    
    public Road(String track, int trackSize, boolean forks, boolean reverse) {
        this.hasForks = forks;
        this.trackSize = trackSize;
        this.hasBridges = false;
        
        this.tracks = new TrackData[1];
        this.tracks[0] = new TrackData(track, 5000, reverse, reverse);
        
        this.trackIds = new int[1];
        
        // With no matching file name trackIds[0] stays 0; with several matches the last one wins.
        for (int i = 0; i < Globals.TRACK_FILES.length; i++) {
            if (Globals.TRACK_FILES[i].equals(track)) {
                this.trackIds[0] = i;
            }
        }
        
        initialize();
    }
    
    //creates a track out of a blueprint
    public Road(TrackLoader.Blueprint blueprint) {
        this.hasForks = false;
        this.hasBridges = false;
        // A blueprint road has a fixed track part of 5000 segments, and trackIds[0] stays 0.
        this.trackSize = 5000;
        
        this.tracks = new TrackData[] {new TrackData(blueprint)};
        
        this.trackIds = new int[1];
        
        initialize();
    }

    private void initialize() {
        // Must precede setFov below, which reads the screen size.
        setScreenSize(false, false);
        
        if (hasForks) {
            this.fork = new TrackData[]{new TrackData("fork.trk", FORK_SIZE, false, false), new TrackData("fork.trk", FORK_SIZE, true, false)};
        } else if (hasBridges) {
            this.bridge = new TrackData("fork.trk", BRIDGE_SIZE, false, false);
        }
        
        if (hasForks) {
            // Fork roads have five stages; path[0] keeps its default 0, so play starts on the
            // first track, and later stages stay -1 until update picks them.
            this.path = new int[5];
            for (int i = 1; i < path.length; i++) {
                this.path[i] = -1;
            }
        } else {
            // Without forks the stages run through the tracks in constructor order.
            this.path = new int[this.tracks.length];
            for (int i = 0; i < path.length; i++) {
                this.path[i] = i;
            }
        }
        
        this.projection = new Matrix4();
        this.projection.val[Matrix4.M32] = 1;
        setFov(60);

        // Six floats per vertex, matching the mesh layout below: two for position, one packed
        // colour and three texture coordinates.
        int components_per_vertex = 3 + 1 + 2;
        int vertices_per_quad = 4;
        int indices_per_quad = 2 * 3;
        int quads_per_segment = 1 + 2;
        int vertices_per_segment = vertices_per_quad * quads_per_segment;
        int indices_per_segment = indices_per_quad * quads_per_segment;
        
        trackMesh = new Mesh(false, MAX_DRAW_DISTANCE * vertices_per_segment, MAX_DRAW_DISTANCE * indices_per_segment,
        new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
        new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"),
        new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 3, "a_texCoords"));
        
        short[] indices = new short[MAX_DRAW_DISTANCE * indices_per_segment];
        short j = 0;
        // Each quad's vertices j to j+3 form triangles (j, j+1, j+2) and (j+2, j+3, j); the
        // highest index, 3599, fits a short.
        for (int i = 0; i < indices.length; i = i + 6, j = (short) (j+4)) {
           indices[i + 0] = (short) (j + 0);
           indices[i + 1] = (short) (j + 1);
           indices[i + 2] = (short) (j + 2);
           indices[i + 3] = (short) (j + 2);
           indices[i + 4] = (short) (j + 3);
           indices[i + 5] = (short) (j + 0);
        }
        
        float[] vertices = new float[MAX_DRAW_DISTANCE * vertices_per_segment * components_per_vertex];

        trackMesh.setVertices(vertices);
        trackMesh.setIndices(indices);
        
        // Scratch arrays are allocated once and reused on every draw.
        buffer = new float[MAX_DRAW_DISTANCE][vertices_per_segment * components_per_vertex];
        segmentdata = new float[MAX_DRAW_DISTANCE][4];
        vectors = new float[12];
        qcoords = new float[4];
        cars = new ArrayList<>(24);

        setDrawDistance(MAX_DRAW_DISTANCE);
    }
    
    public void reload(TrackLoader.Blueprint blueprint) {
        // Only the first track is replaced, matching the single-track blueprint constructor; its
        // old data is disposed first.
        tracks[0].dispose();
        tracks[0] = new TrackData(blueprint);
    }
    
    public void addCar(Car car) {
        cars.add(car);
    }
    
    public void removeCar(Car car) {
        cars.remove(car);
    }

    public void addCars(List<? extends Car> cars) {
        this.cars.addAll(cars);
    }

    private void setFov(float fov) {
        // At 60 degrees on the full 480 by 270 screen, M00 is 240 / tan(30°) ≈ 415.7, and M11 uses
        // the vertical angle 60 × 270/480 = 33.75°, giving 135 / tan(16.875°) ≈ 445.
        this.projection.val[Matrix4.M00] = (screenWidth/2) / (float)Math.tan(Math.toRadians(fov)/2);
        this.projection.val[Matrix4.M11] = (screenHeight/2) / (float)Math.tan(Math.toRadians(fov * ((float)screenHeight / (float)screenWidth)) / 2);
    }

    public void setScreenSize(boolean horizontal_split, boolean vertical_split) {
        // The projection picks up a new size only on the next setFov, which every draw calls.
        this.screenWidth = 480 / ((horizontal_split) ? 2 : 1);
        this.screenHeight = 270 / ((vertical_split) ? 2 : 1);
    }

    public int getDefaultDrawDistance(int local_players) {
        return (local_players > 1) ? ALT_DRAW_DISTANCE : MAX_DRAW_DISTANCE;
    }
    
    private void setDrawDistance(int drawDistance) {
        // Clamped because the mesh and both buffers have only MAX_DRAW_DISTANCE rows; a distance
        // of 300 gives fogStart 225, and 200 gives 150.
        this.drawDistance = Math.min(MAX_DRAW_DISTANCE, drawDistance);
        this.fogStart = (int)(this.drawDistance * FOG_START);
    }

    public void update(float delta, Car player) {
        // Fork logic follows one player car; with a null player only the frame counter advances.
        if (hasForks && player != null) {
            int relativeSegment = getRelativeSegmentIndex(player.getZ());
            if (relativeSegment > trackSize) {
                if (relativeSegment - trackSize >= FORK_DECISION && forkChoice == FORK_UNDECIDED) {
                    // The side is fixed once per fork, by the sign of the player's x at the
                    // decision segment; x exactly 0 counts as left.
                    forkChoice = (player.getX() > 0) ? FORK_RIGHT : FORK_LEFT;
                    // The fifth stage has no following path entry, so no next track is chosen
                    // there.
                    if (getStageIndex(player.getZ()) < 4) {
                        int current_stage = getStageIndex(player.getZ(1));
                        this.path[current_stage + 1] = findNextTrack(path[current_stage], forkChoice == FORK_RIGHT);
                    }
                }
                long forkVanishZ = trackSize + FORK_VANISH;

                // Compares getZ(0) with getZ() so the deactivation runs only on the update where
                // the two straddle the vanish segment.
                if (getRelativeSegmentIndex(player.getZ(0)) < forkVanishZ && relativeSegment >= forkVanishZ) {
                    for (Car c : cars) {
                        // Non-player cars whose handedness does not match the chosen side are
                        // switched off before that side stops being drawn.
                        if (c instanceof NonPlayerCar && c.isLeftHanded() != (forkChoice == FORK_LEFT)) {
                            c.setActive(false);
                        }
                    }
                }
            } else if (forkChoice != FORK_UNDECIDED) {
                forkChoice = FORK_UNDECIDED;
            }
        }
        this.frameCount++;
    }
    
    public void collideObject(long z, int type, int position) {
        // Only collectible scenery plays a sound and is erased from the segment.
        if ((Scenery.getFlags(type) & Scenery.FLAG_COLLECTIBLE) != 0) {
            SoundPlayer.playSound(2);
            getSegment(z).eraseObject(position);
        }
    }
    
    public float getCurve(long z) {
        return getSegment(z).dx * 1.0f;
    }
    
    public float getSlope(long z) {
        return getSegment(z).dy;
    }

    public void draw(Car pointOfView, long x,  long y, long z, float alpha) {
        // Without a point-of-view car the given coordinates are the camera, at 60 degrees.
        long cx = x, cy = y, cz = z;
        float fov = 60.0f;
        
        if (pointOfView != null) {
            cy = y + Math.round(95.0f);
            // The camera sits 95 units up and behind the car, by BASELINE_FOV times half the
            // screen width.
            cz = z + (long)(pointOfView.getLapZ(alpha) - (Globals.BASELINE_FOV * screenWidth/2.0f));
            
            if (pointOfView instanceof PlayerCar) {
                cx = x + (long)(pointOfView.getX(alpha) + ((PlayerCar)pointOfView).getCameraWobble());
                fov = ((PlayerCar)pointOfView).getCameraFov();
            } else {
                cx = x + pointOfView.getAbsoluteX(alpha);
            }
        }
        
        draw(pointOfView, cx, cy, cz, fov, alpha);
    }
    
    public void draw(Car pointOfView, long cx,  long cy, long cz, float fov, float alpha) {
        // Field of view and draw distance are set on each call, so each camera car gets its own
        // view.
        setFov(fov);
        if (pointOfView != null) {
            setDrawDistance(pointOfView.getDrawDistance());
        }
        
        TrackData.Segment segment = getSegment(cz);
        
        // Fraction of the camera's segment already passed; z of -30 gives 0.8.
        float camPosition = getSegmentPosition(cz);
        float accumulatedX = 0;
        float accumulatedY = 0;
        
        // Curvature accumulates twice, so the road bends quadratically. With dx 8 on every segment
        // and camPosition 0, deltaX starts at 1 and accumulatedX runs 0, 1, 3, 6, 10. The first
        // step is shortened by the part of the camera segment already passed.
        float deltaX = (segment.dx/CURVE_SMOOTHING) * (1 - camPosition);
        float deltaY = segment.dy * (1 - camPosition);
        
        int currentStage = getStageIndex(cz);
        int currentTrack = path[currentStage];
        int nextTrack = currentStage < path.length - 1 ? path[currentStage + 1] : path[0];
        
        int camSegment = getRelativeSegmentIndex(cz);
        // Ground blending reads tracks[nextTrack], which relies on this ratio staying 0 until past
        // FORK_DECISION, where update fills the next path entry.
        float transitionRatio = getTransitionRatio(cz);
        
        // cz must be above 0, matching getSegment, which serves the section's first segment for z
        // at or below 0.
        boolean onFork = cz > 0 && camSegment >= trackSize;
        boolean stopDrawingFork = camSegment >= trackSize + FORK_VANISH;
        
        // The sideways shift grows with the transition, negative for a left choice and positive
        // otherwise; it stays 0 without forks.
        float trackOffset = cz > 0 && hasForks ? Tween.linear(0, 23 * 250 * ((forkChoice == FORK_LEFT) ? -1 : 1), transitionRatio) : 0;
        // Segments left before the next stage begins, capped to the draw distance; segments from
        // forkEnd on belong to the next stage.
        int forkEnd = Math.min(drawDistance, Math.max(0, getStageSize() - getRelativeSegmentIndex(cz)));
        
        for (int i = 0; i < drawDistance; i++) {
            segment = getSegment(cz + (i * SEGMENT_SIZE));
            float zCoord = (i - camPosition) * SEGMENT_SIZE;
            
            boolean draw_left, draw_right;
            float offset_left, offset_right;
            boolean mirror_left, mirror_right;
            
            if (onFork && i < forkEnd) {
                draw_left = !stopDrawingFork || forkChoice == FORK_LEFT; //show left path if forks haven't vanished yet, or if left path is correct
                draw_right = !stopDrawingFork || forkChoice == FORK_RIGHT; //show right path if forks haven't vanished yet, or if right path is correct
                // Only the unchosen half moves: for a right choice the left half slides toward
                // negative x, for a left choice the right half slides toward positive x.
                offset_left = (forkChoice == FORK_RIGHT ? trackOffset : 0);
                offset_right = offset_left - trackOffset;
                // Mirroring negates a half's accumulated curve so the two branches bend apart;
                // while undecided the left half is mirrored.
                mirror_left = forkChoice == FORK_UNDECIDED || forkChoice == FORK_RIGHT;
                mirror_right = forkChoice == FORK_LEFT;
            } else {
                //basic track rendering
                offset_left = 0;
                offset_right = 0;
                draw_left = true;
                draw_right = true;
                mirror_left = false;
                mirror_right = false;
            }

            // Edge points run from left outer to right outer. When one half is hidden, the other's
            // inner edge keeps a negative split instead of clamping it to 0, so the remaining half
            // can reach over the centre.
            setVectors(vectors, 0, (accumulatedX * (mirror_left ? -1 : 1)) - offset_left - ROAD_WIDTH - segment.split - cx, accumulatedY - cy, zCoord);
            setVectors(vectors, 1, (accumulatedX * (mirror_left ? -1 : 1)) - offset_left - (draw_right ? Math.max(0, segment.split) : segment.split) - cx, accumulatedY - cy, zCoord);
            setVectors(vectors, 2, (accumulatedX * (mirror_right ? -1 : 1)) + offset_right + (draw_left ? Math.max(0, segment.split) : segment.split) - cx, accumulatedY - cy, zCoord);
            setVectors(vectors, 3, (accumulatedX * (mirror_right ? -1 : 1)) + offset_right + ROAD_WIDTH + segment.split - cx, accumulatedY - cy, zCoord);

            int segmentColor = getColor(cz + (i * SEGMENT_SIZE));
            int groundColor = tracks[currentTrack].colors[segmentColor];
            
            if (cz >= 0 && getTransitionRatio(cz) > 0) {
                groundColor = Canvas.lerpColor(tracks[currentTrack].colors[segmentColor], tracks[nextTrack].colors[segmentColor], transitionRatio);
            }
            
            Matrix4.prj(this.projection.val, vectors, 0, vectors.length/3, 3);
            
            // splitRatio is min(split/ROAD_WIDTH, 0) when both halves are drawn, and 0 when
            // exactly one is.
            addSegmentToBuffer(
                i, (draw_left ? 2 : 0) + (draw_right ? 1 : 0),
                vectors[0] + screenWidth/2, vectors[6] + screenWidth/2, (vectors[3] - vectors[0]), (vectors[9] - vectors[6]), vectors[1] + screenHeight/2,
                segmentColor, groundColor, getTexturePosition(cz + (i * SEGMENT_SIZE)), draw_left ^ draw_right ? 0 : Math.min(segment.split / ROAD_WIDTH, 0)
            );
            
            if (i > 1) {
                // buffer[i][13] is the screen y of segment i's far edge. The running maximum makes
                // SD_CLIP the highest road edge at or in front of a segment: farther sprites below
                // it are behind a crest. It is stored one row back because it covers the next
                // segment's edge.
                segmentdata[i - 1][SD_CLIP] = Math.max(buffer[i][13], segmentdata[i - 2][SD_CLIP]);
            }
            
            segmentdata[i][SD_WORLD_X] = accumulatedX;
            segmentdata[i][SD_WORLD_Y] = accumulatedY;
            segmentdata[i][SD_SPLIT] = segment.split;
            
            accumulatedX = accumulatedX + deltaX;
            deltaX = deltaX + (segment.dx/CURVE_SMOOTHING);
            accumulatedY = accumulatedY + deltaY;
            deltaY = deltaY + segment.dy;
        }
        
        // The loop never sets the last row, so it copies its neighbour.
        segmentdata[drawDistance - 1][SD_CLIP] = segmentdata[drawDistance - 2][SD_CLIP];
        
        for (int i = 0; i < drawDistance; i++) {
            trackMesh.updateVertices(i * buffer[i].length, buffer[i]);
        }
        
        //sprite drawing
        int draw_start = drawDistance - 2;
        int draw_end = draw_start - 1;
        
        // The counting loop stops at the first car that is inactive or beyond drawLimit, so it
        // relies on Car's compareTo ordering such cars after the rest.
        Collections.sort(cars);
        
        int carsInExtraSpace = 0, currentCar, carsToDraw = 0, lastCar = cars.size() - 1;
        
        // drawExtra is how far the view wraps past the lap's end. With a 1000-segment lap, the
        // camera at segment 900 and draw_start 298, drawLimit is segment 1000 and drawExtra
        // segment 198.
        long drawLimit = Math.min(getLapZ(cz) + (draw_start*SEGMENT_SIZE), getLapSize()*SEGMENT_SIZE), drawExtra = Math.max(0, getLapZ(cz) + ((draw_start - getLapSize())*SEGMENT_SIZE));
        
        for (int i = 0; i < cars.size(); i++) {
            if (!cars.get(i).isActive() || cars.get(i).getLapZ(alpha) > drawLimit) {
                lastCar = i - 1;
                break;
            }
            
            float carZ = cars.get(i).getLapZ(alpha);
            
            // Cars just past the finish, below drawExtra, are visible too; they are counted
            // separately because they sit at the low end of the sorted list.
            if ((carZ > getLapZ(cz) && carZ < drawLimit) || (carZ > 0 && carZ < drawExtra)) {
                carsToDraw++;
                if (carZ < getLapZ(cz)) {
                    carsInExtraSpace++;
                }
            }
        }
        
        // Sprites go far to near, so drawing starts with the farthest visible car: the last
        // wrapped car if any, otherwise lastCar. The walk then moves down the list, wrapping to
        // lastCar after index 0.
        if (carsInExtraSpace > 0) {
            currentCar = carsInExtraSpace - 1;
        } else {
            currentCar = lastCar;
        }
        
        ShaderProgram s = Canvas.getShader(Canvas.ShaderType.PSEUDO3D);
        
        while (draw_start > 0) {
            // SD_CLIP never falls with distance. Walking toward the camera, the first loop crosses
            // road whose clip keeps dropping, which is visible; the second crosses a flat run,
            // road hidden below a nearer crest. The batch ends at that crest, so its sprites are
            // drawn before the road that covers them.
            while (draw_end > 0 && segmentdata[draw_end][SD_CLIP] < segmentdata[draw_end + 1][SD_CLIP]) {
                draw_end--;
            }
            while (draw_end > 0 && segmentdata[draw_end][SD_CLIP] == segmentdata[draw_end + 1][SD_CLIP]) {
                draw_end--;
            }
            
            // Each batch binds one texture, so a batch never spans the stage boundary.
            if (draw_start > forkEnd && draw_end < forkEnd) {
                draw_end = forkEnd;
            }
            
            Canvas.getSpriteBatch().end();
            s.begin();
            Gdx.gl.glDepthMask(false);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            tracks[cz >= 0 && draw_end >= forkEnd ? nextTrack : currentTrack].getTexture().bind();

            drawSegments(s, draw_start, draw_end);
            
            s.end();
            Canvas.getSpriteBatch().begin();

            // For each segment in the batch, scenery is drawn first, then the cars on that lap
            // segment in sorted order; the car loop stops at the first car that is elsewhere.
            for (int i = draw_start; i > draw_end; i--) {
                drawObjects(i, cx, cy, cz, getSegment(cz + (i * SEGMENT_SIZE)).objects);

                while (carsToDraw > 0) {
                    if (getLapSegmentIndex(cz + (i * SEGMENT_SIZE)) == getLapSegmentIndex(cars.get(currentCar).getZ(alpha))) {
                        Canvas.setColor(1, 1, 1, Math.min(1, 1 - ((float)(i - fogStart) / (drawDistance - fogStart))));
                        Car currentCar_ = cars.get(currentCar--);

                        if (currentCar_ instanceof NonPlayerCar) {
                            drawNPCar((NonPlayerCar)currentCar_, cx, cy, cz, i, alpha, onFork, trackOffset);
                        } else if (currentCar_ instanceof PlayerCar) {
                            drawPlayerCar((PlayerCar)currentCar_, cx, cy, cz, i, alpha, currentCar_ == pointOfView);
                        }
                        
                        carsToDraw--;
                        if (currentCar < 0) {
                            currentCar = lastCar;
                        }
                        Canvas.setColor(-1);
                    } else break;
                }
            }
            // The next batch starts where this one ended.
            draw_start = draw_end;
        }
    }
    
    private void drawSegments(ShaderProgram s, int far, int near) {
        // 18 indices per segment, and segments 0 and 1 are never rendered. For far 298 and near
        // 100, 3564 indices are rendered from index 1800.
        int ipq = (1 + 2) * 2;
        int qps = 1 + 2;
        int draw_limit = 2;
        
        near = Math.max(near, draw_limit);
        Canvas.getSpriteBatch().renderCalls++;
        trackMesh.render(s, GL20.GL_TRIANGLES, near*qps*ipq, (far - near)*qps*ipq);
    }
    
    private void drawObjects(int index, long cx, long cy, long cz, int[] objects) {
        Canvas.setColor(1, 1, 1, Math.min(1, 1 - ((float)(index - fogStart) / (drawDistance - fogStart))));

        // Objects sit on the segment's far edge: the scale uses index + 1 − camPosition segments
        // of depth.
        float scale = getScaleX(index, cz);

        // Up to four objects per segment; the first zero ends the list.
        for (int i = 0; i < 4; i++) {
            if (objects[i] == 0) return;

            int sprite = TrackData.getObjectType(objects[i]);
            int position = TrackData.getObjectX(objects[i], frameCount);

            boolean repeat = Scenery.checkFlag(sprite, 1536);
            // A count of -1 lets the repeat loop run until a copy starts off screen, while 10 caps
            // it at ten copies.
            int numberOfRepeats = Scenery.checkFlag(sprite, 1024) ? 10: -1;

            float width = Scenery.getWidth(sprite, true) * scale;
            float height = Scenery.getHeight(sprite, true) * scale;

            float x = (float)(screenWidth/2) + ((segmentdata[index][SD_WORLD_X] + position) - cx) * scale - (width/2);
            float y = (float)(screenHeight/2) + ((segmentdata[index][SD_WORLD_Y] + TrackData.getObjectY(objects[i], frameCount)) - cy) * getScaleY(index, cz) - 1;

            // With this flag the sprite stretches to the screen edge on its side: a left object's
            // x is clamped to 0 with its width grown to its right edge, and a right object's width
            // is grown to the right screen edge.
            if (Scenery.checkFlag(sprite, 256)) {
                repeat = false;
                if (position < 0) {
                    width = Math.max(width, x + width);
                    x = Math.min(0, x);
                } else {
                    width = Math.max(width, screenWidth - x);
                }
            }

            // Repeating sprites skip the horizontal cull, since later copies may be on screen.
            if (repeat || !(x + width < 0 || x > screenWidth)) {
                // Unless flagged or given a negative Scenery y, a sprite whose top is below the
                // nearer segments' clip height is hidden behind a crest. index is at least 1 here,
                // since batches never draw index 0.
                if (y + height >= 0 && y <= screenHeight && (Scenery.checkFlag(sprite, 16) || (y + height >= segmentdata[index - 1][SD_CLIP] || Scenery.getY(sprite) < 0))) {
                    if ((Scenery.getFlags(sprite) & 0x20) != 0) {
                        Canvas.draw(Scenery.getShadow(), x, y, width, Scenery.getShadow().getRegionHeight() * getScaleY(index, cz));
                    }

                    if (repeat) {
                        do {
                            if ((position < 0 && x + width > 0) || (position >= 0 && x < screenWidth)) {
                                Canvas.draw(Scenery.getSprite(sprite), x, y, width, height);
                                x += width * (((position < 0) ? -1 : 1));
                            } else {
                                break;
                            }
                        } while (--numberOfRepeats != 0);
                    } else {
                        Canvas.draw(Scenery.getSprite(sprite), x, y, width, height);
                        if (Scenery.isABillboard(sprite)) {
                            // Left-side billboards pass twice the object's index.
                            Scenery.drawBillboard(TrackData.getObjectIndex(objects[i]) * (position < 0 ? 2 : 1), x, y, scale);
                        }
                    }
                }
            }
        }
        Canvas.setColor(-1);
    }

    private void drawPlayerCar(PlayerCar p, long cx, long cy, long cz, int index, float alpha, boolean isPOV) {
        float player_position = getSegmentPosition(p.getZ(alpha));
        // The depth uses the car's exact place: segment distance plus its fraction in its segment
        // minus the camera's.
        float player_scale = 1/((index + player_position - getSegmentPosition(cz)) * SEGMENT_SIZE);

        float projScale = player_scale * projection.val[0];

        // Within 1% of native size the scale snaps to 1, so the sprite is drawn at exactly its
        // pixel size.
        if (Math.abs(projScale - 1) < 0.01) {
            projScale = 1;
        }

        // Road x and y under the car are interpolated toward row index+1, which draw keeps valid
        // by passing at most drawDistance − 2.
        p.draw(alpha, ((float)(screenWidth/2) - ((((p.getSpriteWidth()/2) + cx) - p.getX(alpha)) - Tween.linear(segmentdata[index][SD_WORLD_X], segmentdata[index + 1][SD_WORLD_X], player_position)) * player_scale * projection.val[0]),
                ((float)(screenHeight/2) + ((Tween.linear(segmentdata[index][SD_WORLD_Y], segmentdata[index + 1][SD_WORLD_Y], player_position) - cy) * player_scale) * projection.val[5]),
                projScale * p.getSpriteWidth(), projScale * p.getSpriteHeight(), cx, cy, cz,
                isPOV);
    }
    
    private void drawNPCar(NonPlayerCar c, long cx, long cy, long cz, int index, float alpha, boolean onFork, float offset) {
        float carZ = c.getLapZ(alpha);
        float carX = c.getX(alpha);
        float car_position = getSegmentPosition(carZ);
        float car_scale = (projection.val[0]) / ((index + car_position - getSegmentPosition(cz)) * SEGMENT_SIZE);
        // The car is placed from the centre of its half, ROAD_WIDTH/2 out, plus the split
        // interpolated beneath it.
        int lefthand = c.isLeftHanded() ? -1 : 1;
        // forkMod flips the curve for cars on the unchosen side, matching the mirrored half in
        // draw; only those cars receive the fork offset.
        int forkMod =  (onFork && (c.isLeftHanded() != (forkChoice == FORK_LEFT))) ? -1 : 1;

        if (c.isActive() && car_scale >= 0) {
            float screen_x = (float)(screenWidth/2) + ((((ROAD_WIDTH*lefthand / 2)) + ((carX) + (Tween.linear(segmentdata[index][SD_WORLD_X], segmentdata[index + 1][SD_WORLD_X], car_position)) * forkMod) + (Tween.linear(segmentdata[index][SD_SPLIT], segmentdata[index + 1][SD_SPLIT], car_position) * lefthand) - cx) + (offset * ((c.isLeftHanded() == (forkChoice == FORK_LEFT)) ? 0: 1) * forkMod)) * car_scale;
            // car_scale already includes M00, so screen y divides it out and applies M11.
            float screen_y = ((float)(screenHeight/2) + ((Tween.linear(segmentdata[index][SD_WORLD_Y], segmentdata[index + 1][SD_WORLD_Y], car_position) - cy) * car_scale/projection.val[0])*projection.val[5]);
            float width = c.getSpriteWidth() * car_scale;
            float height = c.getSpriteHeight() * car_scale;
            c.draw(alpha, screen_x - (width/2), screen_y, width, height, cx, cy, getLapZ(cz), false);
        }
    }

    private void addSegmentToBuffer(
        int position, int drawFlags,
        float sx0, float sx1, float sw0, float sw1, float sy,
        int segmentColor, int groundColor, int texturePosition, float splitRatio
    ) {
        float px0, px1, pw0, pw1, py;

        // The first segment has no predecessor, so its quads have zero height.
        if (position == 0) {
            px0 = sx0;
            px1 = sx1;
            pw0 = sw0;
            pw1 = sw1;
            py = sy;
        } else {
            //continue from the near edge of the previous segment's quads
            px0 = buffer[position - 1][7*6];
            px1 = buffer[position - 1][11*6];
            pw0 = buffer[position - 1][6*6] - buffer[position - 1][7*6];
            pw1 = buffer[position - 1][10*6] - buffer[position - 1][11*6];
            py = buffer[position - 1][6*6 + 1];
        }
        float[] v = buffer[position];

        // Fog alpha is 1 up to fogStart, then falls linearly: with 300 and fogStart 225, segment
        // 262 gets about 0.51 and 299 about 0.01.
        float colorAlpha = Math.min(1, 1 - (((float)position - fogStart) / (drawDistance - fogStart)));
        // The colour's low byte, scaled to 0..1 and multiplied by the fog value, becomes the
        // ground alpha.
        float gColor = Canvas.toFloatBits(groundColor, (((float)(groundColor & 0xFF)/255) * colorAlpha));
        setVertex(v, 0, 0, py, gColor, 0, 0, 1);
        setVertex(v, 1, screenWidth, py, gColor, 1, 0, 1);
        setVertex(v, 2, screenWidth, sy, gColor, 1, 0.25f, 1);
        setVertex(v, 3, 0, sy, gColor, 0, 0.25f, 1);

        // A hidden half still gets its quad, in a transparent colour, keeping twelve vertices per
        // segment.
        float leftColor = (drawFlags & 2) != 0 ? Color.toFloatBits(1, 1, 1, colorAlpha) : Color.toFloatBits(0, 0, 0, 0);
        float rightColor = (drawFlags & 1) != 0 ? Color.toFloatBits(1, 1, 1, colorAlpha) : Color.toFloatBits(0, 0, 0, 0);

        // Colour band 1 at position 3 gives 0.51 + 0.24 + 0.1875 = 0.9375, and extraV carries the
        // far edge to 1.0.
        float vCoord = 0.510f + (((float)segmentColor * 0.24f) + ((float)texturePosition * 0.0625f));
        float extraV = 0.0625f;

        //left segment
        setQCoords(qcoords, px0, py, px0 + pw0, py, sx0 + sw0, sy, sx0, sy);
        setVertex(v, 4, px0, py, leftColor, 0, vCoord, qcoords[0]);
        // With split −100 the left half is 1050 wide and its u runs 0 to about 0.913, keeping the
        // texture at the same scale as an unsplit half.
        setVertex(v, 5, px0 + pw0, py, leftColor, 1 + splitRatio, vCoord, qcoords[1]);
        setVertex(v, 6, sx0 + sw0, sy, leftColor, 1 + splitRatio, vCoord + extraV, qcoords[2]);
        setVertex(v, 7, sx0, sy, leftColor, 0, vCoord + extraV, qcoords[3]);

        //right segment
        setQCoords(qcoords, px1, py, px1 + pw1, py, sx1 + sw1, sy, sx1, sy);
        setVertex(v, 8, px1, py, rightColor, -splitRatio, vCoord, qcoords[0]);
        setVertex(v, 9, px1 + pw1, py, rightColor, 1, vCoord, qcoords[1]);
        setVertex(v, 10, sx1 + sw1, sy, rightColor, 1, vCoord + extraV, qcoords[2]);
        setVertex(v, 11, sx1, sy, rightColor, -splitRatio, vCoord + extraV, qcoords[3]);
    }
    
    /**
     * u and v are stored multiplied by q, with q beside them, so dividing by q after interpolation
     * restores them with correct perspective.
     */
    private void setVertex(float[] vb, int index, float x, float y, float color, float u, float v, float q) {
        int stride = 3 + 1 + 2;
        vb[index * stride] = x;
        vb[index * stride + 1] = y;
        vb[index * stride + 2] = color;
        vb[index * stride + 3] = u * q;
        vb[index * stride + 4] = v * q;
        vb[index * stride + 5] = q;
    }
    
    private void setVectors(float[] v, int index, float x, float y, float z) {
        v[index * 3] = x;
        v[index * 3 + 1] = y;
        v[index * 3 + 2] = z;
    }
    
    //projective texture coordinates from the intersection of the quad's diagonals
    private void setQCoords(float[] q, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        // v is where the diagonals cross as a fraction along 0→2, u the fraction along 1→3, and
        // each vertex gets 1 over the fraction toward its opposite end. A rectangle gives u = v =
        // 0.5 and every q = 2, plain affine mapping. If de is 0 or the crossing lies outside
        // either diagonal, q keeps the previous call's values.
        float de = (x2 - x0) * (y3 - y1) - (y2 - y0) * (x3 - x1);
        if (de != 0) {
            float u = ((y0 - y1) * (x2 - x0) - (x0 - x1) * (y2 - y0)) / de;
            if (u > 0 && u < 1) {
                float v = ((y0 - y1) * (x3 - x1) - (x0 - x1) * (y3 - y1)) / de;
                if (v > 0 && v < 1) {
                    q[0] = 1 / (1 - v);
                    q[1] = 1 / (1 - u);
                    q[2] = 1 / v;
                    q[3] = 1 / u;
                }
            }
        }
    }
    
    public void drawCarList(float x, float y, float width, float height) {
        for (int i = 0; i < cars.size(); i++) {
            if (cars.get(i).isActive()) {
                Canvas.setColor(0xFF6666FF);
            } else {
                Canvas.setColor(0x666666FF);
            }
            Canvas.draw(Assets.blank, x + (i * (width / cars.size())), y, width / cars.size(), height);
        }
        Canvas.setColor(-1);
    }
    
    /**
     * Active cars become 2×2 dots: x by absolute x in road widths from the centre, y by the
     * fraction of the stage covered.
     */
    public void drawGraph(float x, float y, float width, float height) {
        Canvas.setColor(0x111218BB);
        Canvas.draw(Assets.blank, x, y, width, height);
        for (Car c : cars) {
            if (c.isActive()) {
                if (c instanceof PlayerCar) {
                    Canvas.setColor(0x0099FFFF);
                } else {
                    Canvas.setColor(0xFF0099FF);
                }
                float dx = c.getAbsoluteX()/(float)ROAD_WIDTH;
                float dy = (float)c.getStageZ() / (getStageSize()*Road.SEGMENT_SIZE);
                Canvas.draw(Assets.blank, x + (width / 2) + (dx * width), y + (dy * height), 2, 2);
            }
        }
        Canvas.setColor(-1);
    }
    
    /**
     * Cars within 3750 z units of pov are plotted as their vertex points relative to pov's x and
     * lap z; pov must be non-null.
     */
    public void drawVertexGraph(Car pov, float x, float y, float width, float height) {
        float range = 7500.0f;
        Canvas.setColor(0x111218DD);
        Canvas.draw(Assets.blank, x, y, width, height);
        for (Car c : cars) {
            if (c == pov) {
                Canvas.setColor(0x0099FFFF);
            } else {
                Canvas.setColor(0xFF0099FF);
            }
            
            if (Math.abs(c.getLapZ() - pov.getLapZ()) < range / 2) {
                float[] v = c.getVertices();
                for (int i = 0; i < v.length / 2; i++) {
                   float vx = (c.getAbsoluteX() - pov.getX() + v[i * 2]) / range;
                   float vy = (c.getLapZ() - pov.getLapZ() + v[i * 2 + 1]) / range;
                   Canvas.draw(Assets.blank, x + (width / 2) + (vx * width), y + (height / 2) + (vy * height), 1, 1);
                }
            }
        }
        Canvas.setColor(-1);
    }
    
    private float getScaleX(int index, long camZ) {
        return projection.val[0] / ((1 - getSegmentPosition(camZ) + index) * SEGMENT_SIZE);
    }
    
    private float getScaleY(int index, long camZ) {
        return projection.val[5] / ((1 - getSegmentPosition(camZ) + index) * SEGMENT_SIZE);
    }
    
    /**
     * Remainder that is never negative: -10 modulo 150 gives 140.
     */
    private long getModulo(long value, int modulo) {
        if (modulo < 0) modulo = -modulo;
        long r = value % modulo;
        return r < 0 ? r + modulo : r;
    }
    
    /**
     * Shortest distance around a stage loop: on a stage L units long, 10 and L−10 are 20 apart.
     */
    public long getModularDistance(long a, long b) {
        return Math.min(getStageModulo(a - b), getStageModulo(b - a));
    }
    
    public long getStageModulo(long z) {
        return getModulo(z, getStageSize() * SEGMENT_SIZE);
    }
    
    public long getLapModulo(long z) {
        return getModulo(z, getLapSize() * SEGMENT_SIZE);
    }

    public int getNumberOfStages() {
        return path.length;
    }

    /**
     * With forks, five stages of 5000 give (25000 + 4 × 1250) × 150 = 4,500,000; the section after
     * the last stage's track is not counted.
     */
    public int getZLimit() {
        int stages = path.length;

        if (hasForks) {
            return ((stages * trackSize) + ((stages - 1) * FORK_SIZE)) * SEGMENT_SIZE;
        } else if (hasBridges) {
            return ((stages * trackSize) + ((stages - 1) * BRIDGE_SIZE)) * SEGMENT_SIZE;
        }
        return (stages * trackSize) * SEGMENT_SIZE;
    }

    /**
     * The cast truncates toward zero, so z from -149 to 149 all map to segment 0.
     */
    public int getAbsoluteSegmentIndex(long zValue) {
        return (int)(zValue / SEGMENT_SIZE);
    }

    public int getRelativeSegmentIndex(long zValue) {
        int length = getStageSize();
        // Wrapped to 0 up to the stage size minus 1, also for negative indexes.
        return ((getAbsoluteSegmentIndex(zValue) % (length)) + length) % (length);
    }

    public int getLapSegmentIndex(long zValue) {
        int length = getLapSize();
        return ((getAbsoluteSegmentIndex(zValue) % length) + length) % length;
    }
    
    private float getSegmentPosition(float zValue) {
        return ((zValue % SEGMENT_SIZE) + SEGMENT_SIZE) % SEGMENT_SIZE / SEGMENT_SIZE;
    }
    
    /**
     * Wraps after the last stage: with 6250 segments per stage, segment 13000 lies in stage 2.
     */
    public int getStageIndex(long z) {
        int length = trackSize + (hasForks ? FORK_SIZE : 0) + (hasBridges ? BRIDGE_SIZE : 0);
        return (((getAbsoluteSegmentIndex(z) / length) % path.length) + path.length) % path.length;
    }

    public int getLap(long z) {
        return (int)(z /(getLapSize()*SEGMENT_SIZE));
    }
    
    private int getColor(long zValue) {
        // Colour band alternates every four segments: 0 to 3 give 0, 4 to 7 give 1.
        return (((getAbsoluteSegmentIndex(zValue) / STRIP_SIZE) % 2) + 2) % 2;
    }

    private int getTexturePosition(long zValue) {
        return (((getAbsoluteSegmentIndex(zValue) % STRIP_SIZE) + STRIP_SIZE) % STRIP_SIZE);
    }

    public float getLapPosition(long z) {
        int length = getLapSize() * SEGMENT_SIZE;
        return (float)(((z % length) + length) % length) / (getLapSize()*SEGMENT_SIZE);
    }
    
    private TrackData.Segment getSegment(long zValue) {
        if (hasForks) {
            // With forks or bridges, z at or below 0 maps to the section's first segment, and
            // segments past trackSize come from that section; any choice but FORK_LEFT reads
            // fork[0].
            if (zValue <= 0) {
                return fork[0].segments[0];
            } else {
                int relative_z = getRelativeSegmentIndex(zValue);
                if (relative_z >= trackSize) {
                    return fork[forkChoice == FORK_LEFT ? 1: 0].segments[relative_z - trackSize];
                } else {
                    return tracks[path[getStageIndex(zValue)]].segments[relative_z];
                }
            }
        } else if (hasBridges) {
            if (zValue <= 0) {
                return bridge.segments[0];
            } else {
                int relative_z = getRelativeSegmentIndex(zValue);
                if (relative_z >= trackSize) {
                    return bridge.segments[relative_z - trackSize];
                } else {
                    return tracks[path[getStageIndex(zValue)]].segments[relative_z];
                }
            }
        } else return tracks[path[getStageIndex(zValue)]].segments[getRelativeSegmentIndex(zValue)];
    }

    //tracks form a triangle row by row; the next track sits in the row below
    public int findNextTrack(int index, boolean takeRightPath) {
        // Rows hold 1, 2, 3… tracks; i ends as the row containing index, and sum as the first
        // index of the next row. Index 1 is row 2, position 0, so its next track is 3 for left or
        // 4 for right. With 15 tracks, index 14 going right gives 20 mod 15 = 5.
        int i = 0, sum = 0;
        while (sum <= index) {
            i++;
            sum = i * (i + 1) / 2;
        }
        index = ((((sum + (index - ((i - 1) * i / 2))) + (takeRightPath ? 1: 0)) % tracks.length) + tracks.length) % tracks.length;
        return index;
    }
    
    public int getTrackId(long z) {
        return trackIds[path[getStageIndex(z)]];
    }
    
    public int getNextTrackId(long z) {
        int next = path[(getStageIndex(z) + 1) % path.length];
        // An undecided fork stage returns its path value, -1, unchanged.
        return next < 0 ? next : trackIds[next];
    }

    public int getCarTrack(Car c) {
        return getTrackId(c.getZ());
    }

    public int getCarNextTrack(Car c) {
        return getNextTrackId(c.getZ());
    }

    public boolean isPlayerOnTrack(PlayerCar p) {
        float d = getSegment(p.getZ()).split;
        return Math.abs(p.getX()) >= d && Math.abs(p.getX()) <= d + ROAD_WIDTH;
    }
    
    public String getBackground(int index) {
        // The index wraps both ways, so -1 picks the last track.
        return tracks[(((index % tracks.length) + tracks.length) % tracks.length)].getBackground();
    }

    public String getName(int index) {
        return tracks[(((index % tracks.length) + tracks.length) % tracks.length)].getName();
    }
    
    public int getFlags(int index) {
        return tracks[(((index % tracks.length) + tracks.length) % tracks.length)].getFlags();
    }
    
    public List<Car> getCars() {
        return cars;
    }

    public int[] getObjects(long z) {
        return getSegment(z).objects;
    }

    public float getTransitionRatio(long z) {
        if (!isInPostTrack(z)) return 0;
        if (hasForks) {
            // With trackSize 5000, segment 5700 gives (5700 − 5550) / 300 = 0.5.
            return Tween.linear(0, 1, Math.min(1, Math.max(0, (float)(getRelativeSegmentIndex(z) - trackSize - FORK_DECISION)/FORK_TRANSITION_LENGTH)));
        } else if (hasBridges) {
            return Tween.linear(0, 1, Math.min(1, Math.max(0, (float)(getRelativeSegmentIndex(z) - trackSize - BRIDGE_TRANSITION_START)/BRIDGE_TRANSITION_LENGTH)));
        } else return 0;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public float getSplit(long z) {
        return getSegment(z).split;
    }

    public boolean isInPostTrack(long z) {
        return getRelativeSegmentIndex(z) >= this.trackSize;
    }
    
    public boolean hasDecidedNextTrack(long z) {
        // True from one segment after FORK_DECISION, whereas update decides at FORK_DECISION
        // itself.
        return this.hasForks && getRelativeSegmentIndex(z) > this.trackSize + FORK_DECISION;
    }

    public int getStageSize() {
        return trackSize + (hasForks ? FORK_SIZE : 0) + (hasBridges ? BRIDGE_SIZE : 0);
    }
    
    public int getLapSize() {
        return path.length * getStageSize();
    }

    public long getRelativeZ(long z) {
        // % keeps z's sign, so negative z gives a negative result, unlike getStageModulo.
        return z % (getStageSize()*SEGMENT_SIZE);
    }

    public long getLapZ(long z) {
        // Same sign behaviour as getRelativeZ, unlike getLapModulo.
        return z % (getLapSize()*SEGMENT_SIZE);
    }
    
    public int getFrameCount() {
        return frameCount;
    }
}
