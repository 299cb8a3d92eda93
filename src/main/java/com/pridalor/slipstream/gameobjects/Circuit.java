/*
 * Renders a pseudo-3D road built from 150-unit segments. Each frame it projects up to 500 segments
 * ahead of the camera into a 640x360 screen, then paints them back to front one scanline at a
 * time, with scenery, computer cars and the player drawn in between. The circuit is a sequence of
 * stages, each trackSize segments long, plus 1250 fork segments when hasForks; path maps each
 * stage to a track. With forks, update picks the next stage's track from the side of the road the
 * player is on, then blends the ground and fog colors across the fork. update, getGForce and
 * getObjects read the player without a null check, so setPlayerCar must come first.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.editor.TrackLoader;
import com.pridalor.slipstream.utils.GameText;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

public class Circuit {

    private static final boolean FOG = false;
    /**
     * Indices into the fork array: getSegment reads fork[forkChoice], and forkChoice is reset to
     * FORK_RIGHT (0) after each fork.
     */
    private static final int FORK_RIGHT = 0, FORK_LEFT = 1;
    /**
     * Projected data for one visible segment, where index j means j segments ahead of the camera.
     * x and y are screen offsets from the centre (320,180), real_x and real_y are world values,
     * scale is M00/z, color picks texture band 0 or 1, and objects holds the packed scenery words.
     */
    private static class SegmentData {
        public int color;
        public int[] objects;
        public float x, y, distance, scale, real_x, real_y,  clip;
    }
    private static final Canvas canvas = Canvas.getInstance();
    private PlayerCar player = null;
    private List<ComputerCar> cars = null;
    private final boolean hasForks;
    private final int trackSize;
    private final int stageNumber;
    private int[][] groundColor;
    /**
     * fork is only allocated when hasForks; every fork read sits behind hasForks or
     * isPlayerOnFork.
     */
    private Track[] tracks, fork;
    private Matrix4 projection;
    private TextureRegion[] texCoords;
    private Vector3 tmpVector;
    private Color tmpColor;
    /**
     * Reused every frame and filled by draw; its 500 entries match the draw loop's look-ahead.
     */
    private SegmentData[] buffer;
    private Vector3 cam;
    private boolean isPlayerOnFork,
            forkDecisionMade,
            stopDrawingFork,
            cameraLock;
    /**
     * trackOffset is the integer lateral push of the branch the player did not take. forkEnd
     * counts the buffer entries that lie before the end of the fork section.
     */
    private int
            forkChoice,
            trackOffset,
            forkEnd,
            fogTransitionColor;
    /**
     * Maps stage index to track index; -1 marks a stage whose track has not been chosen yet.
     */
    private int[] path;
    private int[] groundTransitionColors;
    private int[] fogColor;
    private float
            camHeight,
            transitionRatio,
            t;
    private int
            debug_roadLines,
            debug_sceneryObjects;

    /**
     * The 4000 passed to each Track is its segment count, while trackSize is the separate length
     * that segment indices wrap on; fork tracks hold 1250 segments.
     */
    public Circuit(int[] trackIndices, int trackSize, boolean hasForks, int stageNumber) {
        this.hasForks = hasForks;
        this.trackSize = trackSize;
        this.stageNumber = stageNumber;
        if(this.hasForks) {
            fork = new Track[] {
                    new Track("fork.trk", 1250, false),
                    new Track("fork.trk", 1250, true)
            };
        }
        tracks = new Track[trackIndices.length];
        for(int i = 0; i < trackIndices.length; i++) {
            tracks[i] = new Track(Globals.TRACK_FILES[trackIndices[i]], 4000, false);
        }
        initialize();
    }

    public Circuit(String[] files, int trackSize, boolean hasForks, int stageNumber) {
        this.hasForks = hasForks;
        this.trackSize = trackSize;
        this.stageNumber = stageNumber;
        if(this.hasForks) {
            fork = new Track[] {
                    new Track("fork.trk", 1250, false),
                    new Track("fork.trk", 1250, true)
            };
        }
        tracks = new Track[files.length];
        for(int i = 0; i < files.length; i++) {
            tracks[i] = new Track(files[i], 4000, false);
        }
        initialize();
    }

    /**
     * With no forks, path gets one entry per track, so this single-track circuit has one stage and
     * stageNumber is never read.
     */
    public Circuit(TrackLoader.TrackDescriptor track) {
        hasForks = false;
        trackSize = 4000;
        stageNumber = 5;
        tracks = new Track[] { new Track(track) };
        initialize();
    }

    private void initialize() {
        // Color slots 0 and 1 are the two alternating ground tints; slot 7 is the fog tint.
        groundColor = new int[tracks.length][2];
        fogColor = new int[tracks.length];
        tmpColor = new Color();
        for(int i = 0; i < tracks.length; i++) {
            groundColor[i][0] = Color.rgba8888(tracks[i].colors[0]);
            groundColor[i][1] = Color.rgba8888(tracks[i].colors[1]);
            fogColor[i] = Color.rgba8888(tracks[i].colors[7]);
        }
        if(hasForks) {
            // stages after the first are chosen at each fork
            path = new int[stageNumber];
            for(int i = 1; i < path.length; i++) { path[i] = -1; }
        }
        else {
            path = new int[tracks.length];
            // Without forks, stage i is simply track i, and laps cycle through the tracks in
            // order.
            for(int i = 0; i < path.length; i++) { path[i] = i; }
        }
        projection = new Matrix4();
        // Setting M32 to 1 makes Vector3.prj divide x and y by z + 1, because the identity's M33
        // stays 1. This gives the perspective divide.
        projection.val[Matrix4.M32] = 1.0f;
        // 50.625 times 16/9 is exactly 90 degrees horizontally, so M00 becomes 320 and world x
        // maps one to one onto screen pixels at depth 320.
        setFov(50.625f);
        tmpVector = new Vector3();
        buffer = new SegmentData[500];
        for(int i = 0; i < buffer.length; i++) { buffer[i] = new SegmentData(); }
        texCoords = new TextureRegion[3];
        // The 512x512 texture is cut into 128-pixel bands with 4 pixels of padding on each side.
        // The regions start at y 4, 132 and 260, each 120 high. Bands 0 and 1 are the alternating
        // road strips and band 2 is the ground fill; these coordinates, taken from tracks[0], are
        // reused for every track's texture.
        final int tp = 4, tw = 512, th = 512;
        texCoords[0] = new TextureRegion(tracks[0].getTexture(), 0, tp, tw, th / 4 - tp * 2);
        texCoords[1] = new TextureRegion(tracks[0].getTexture(), 0, texCoords[0].getRegionY() + texCoords[0].getRegionHeight() + tp * 2, tw, th / 4 - tp * 2);
        texCoords[2] = new TextureRegion(tracks[0].getTexture(), 0, texCoords[1].getRegionY() + texCoords[1].getRegionHeight() + tp * 2, tw, th / 4 - tp * 2);
        cam = new Vector3();
        groundTransitionColors = new int[] { groundColor[0][0], groundColor[0][1] };
        camHeight = 115.0f;
    }

    /**
     * Replaces only track 0 and its colors; texCoords and path are left as they are.
     */
    public void reload(TrackLoader.TrackDescriptor track) {
        tracks[0].dispose();
        tracks[0] = new Track(track);
        groundColor[0][0] = Color.rgba8888(tracks[0].colors[0]);
        groundColor[0][1] = Color.rgba8888(tracks[0].colors[1]);
        fogColor[0] = Color.rgba8888(tracks[0].colors[7]);
    }

    public void setPlayerCar(PlayerCar playerCar) { player = playerCar; }
    public void setCarList(List<ComputerCar> carList) { cars = carList; }

    /**
     * The horizontal angle is the vertical one scaled linearly by 16/9. At the default, tan(45°) =
     * 1 gives M00 = 320, and tan(25.3125°) ≈ 0.473 gives M11 ≈ 380.6.
     */
    public void setFov(float fov) {
        final float ratio = 1.7777778f;
        projection.val[Matrix4.M00] = 320.0f / (float)Math.tan(Math.toRadians(fov * ratio) / 2.0);
        projection.val[Matrix4.M11] = 180.0f / (float)Math.tan(Math.toRadians(fov) / 2.0);
    }

    public void setCamHeight(float camHeight) { this.camHeight = camHeight; }
    public void setCamera(float x, float y, float z) { cam.set(x, y, z); }

    public void update(float dt) {
        // t reaches its cap of 1 once the summed dt reaches 10.
        t += dt / 10.0f;
        if(t >= 1.0f) t = 1.0f;
        if(hasForks) {
            final int relativeSegment = getRelativeSegmentIndex(player.getZ(1.0));
            // A relative index of trackSize or more means the player is inside the fork segments
            // that close the current stage.
            if (relativeSegment >= trackSize) {
                isPlayerOnFork = true;
                // The branch is committed 550 segments into the fork: positive x picks the right
                // branch. The stage after next is reset to -1 so a wrapped lap must choose it
                // again.
                if (!forkDecisionMade && relativeSegment - trackSize >= 550) {
                    forkChoice = player.getX(1.0) > 0.0f ? FORK_RIGHT : FORK_LEFT;
                    forkDecisionMade = true;
                    final int next_stage = (getPlayerStage() + 1) % path.length;
                    path[next_stage] = findNextTrack(getPlayerTrack(), (forkChoice == FORK_RIGHT));
                    final int next_next_stage = (getPlayerStage() + 2) % path.length;
                    path[next_next_stage] = -1;
                    transitionRatio = 0.0f;
                } else if (forkDecisionMade) {
                    // Compound assignment to an int truncates the float each frame, so the offset
                    // grows in whole units from the curvature under the player.
                    trackOffset += (getSegment(player.getZ(1.0)).dx * player.getSpeedRatio() * 4.0f * 3.0f);
                    // The blend runs over fork segments 550 to 850. For example, at 700 segments
                    // in, (700 − 550) / 300 = 0.5.
                    transitionRatio = (relativeSegment - trackSize - 550) / 300.0f;
                    transitionRatio = Math.max(0.0f, Math.min(1.0f, transitionRatio));
                    // From 700 segments in, only the chosen branch is drawn, and computer cars on
                    // the other side are switched off once.
                    if (!stopDrawingFork && relativeSegment - trackSize >= 700) {
                        stopDrawingFork = true;
                        if (cars != null) {
                            for (ComputerCar c : cars) {
                                if (c.isLefthand() != (forkChoice == FORK_LEFT)) {
                                    c.setActive(false);
                                }
                            }
                        }
                    }
                    final int thisStage = getStageIndex(player.getZ(1.0));
                    final int nextStage = (thisStage + 1) % path.length;
                    groundTransitionColors[0] = canvas.lerpColor(groundColor[path[thisStage]][0], groundColor[path[nextStage]][0], transitionRatio);
                    groundTransitionColors[1] = canvas.lerpColor(groundColor[path[thisStage]][1], groundColor[path[nextStage]][1], transitionRatio);
                    fogTransitionColor = canvas.lerpColor(fogColor[path[thisStage]], fogColor[path[nextStage]], transitionRatio);
                }
            } else if (isPlayerOnFork) {
                isPlayerOnFork = false;
                forkDecisionMade = false;
                stopDrawingFork = false;
                forkChoice = 0;
                trackOffset = 0;
            }
        }
        // These counts come from the previous draw call.
        GameText.debug("Road Lines",debug_roadLines);
        GameText.debug("Objects & Cars", debug_sceneryObjects);
    }

    /**
     * Curvature of the segment under the player, scaled by 4.
     */
    public float getGForce() { return getSegment(player.getZ(1.0)).dx * 4.0f; }

    public void draw(float alpha) {
        debug_roadLines = 0;
        debug_sceneryObjects = 0;
        if(player != null) {
            // The camera trails the player by 320 units. When locked, x eases toward 0 by 10% per
            // frame and snaps to 0 below 1.
            if(!cameraLock) {
                cam.z = player.getZ(alpha) - 320.0f;
                cam.x = player.getX(alpha);
            } else {
                cam.x -= cam.x * 0.1f;
                if(Math.abs(cam.x) < 1.0f) { cam.x = 0.0f; }
            }
        }
        Track.TrackSegment segment = getSegment(cam.z);
        final float cam_position = getSegmentPosition(cam.z);
        float draw_x = 0.0f;
        // The first step is shortened by the part of the camera's segment already passed, so the
        // curve does not jump as the camera crosses a boundary.
        float delta_x = segment.dx / 6.0f * (1.0f - cam_position);
        // Camera height follows the road, interpolated between this segment and the next, plus
        // camHeight.
        cam.y = Tween.linear(segment.y, getSegment(cam.z + 150.0f).y, cam_position) + camHeight;
        forkEnd = 0;
        for(int j = 0; j < 500; j++) {
            // With no forks the limit is trackSize, so forkEnd then counts the entries before the
            // stage wraps. For example, a camera at relative index trackSize + 1200 gives forkEnd
            // = 50.
            if(getRelativeSegmentIndex(cam.z) + j < (trackSize + (hasForks ? 1250 : 0))) { forkEnd++; }
            segment = getSegment(cam.z + j * 150);
            // Depth is clamped to at least M00/2 (160 at the default), so the nearest segments
            // never reach zero depth and scale stays at most 2.
            final float zCoord = Math.max((j - cam_position) * 150.0f, projection.val[Matrix4.M00] / 2.0f);
            tmpVector.set(draw_x - cam.x, segment.y - cam.y, zCoord);
            tmpVector.prj(projection);
            buffer[j].x = tmpVector.x;
            buffer[j].y = tmpVector.y;
            buffer[j].distance = segment.dist;
            buffer[j].real_y = segment.y;
            buffer[j].real_x = draw_x;
            buffer[j].scale = projection.val[Matrix4.M00] / zCoord;
            buffer[j].color = getColor(cam.z + j * 150);
            buffer[j].objects = segment.objects;
            // The running maximum makes clip non-decreasing with distance, measured on the 0–360
            // screen scale.
            if(j > 0) {
                // clip height: highest screen line covered by any nearer segment
                buffer[j - 1].clip = j == 1 ? 180.0f + buffer[j].y : Math.max(180.0f + buffer[j].y, buffer[j - 2].clip);
            }
            // draw_x is a running sum of a running sum of dx/6, so a constant curvature produces a
            // parabolic bend.
            draw_x += delta_x;
            delta_x += segment.dx / 6.0f;
        }
        // Drawing starts at 498 because drawSegment and the player placement read buffer[index +
        // 1]; entry 499 only supplies the far edge.
        int draw_start = 498, draw_end = draw_start - 1, player_segment = -1;
        float player_scale = 0, player_position = 0;
        if(player != null) {
            player_position = getSegmentPosition(player.getZ(alpha));
            player_segment = Math.min(498, getAbsoluteSegmentIndex(player.getZ(alpha)) - getAbsoluteSegmentIndex(cam.z));
            // The camera sits 320 units behind, so this is about 1/320; a negative gap is clamped
            // to 0, which skips drawing the player.
            player_scale = Math.max(0, 1 / (player.getZ(alpha) - cam.z));
        }
        int car_index = -1;
        // car_index walks the list from its end, and each car is drawn when the current segment
        // matches its own. This interleaving depends on cars being ordered by ascending z.
        // Trailing inactive cars and cars beyond the draw range are skipped first.
        if(cars != null) {
            car_index = cars.size() - 1;
            while (car_index >= 0 && !cars.get(car_index).isActive()) car_index--;
            while (car_index >= 0 && cars.get(car_index).getZ() - cam.z >= draw_start * 150) car_index--;
        }
        // draw back to front in runs of segments sharing the same clip progression
        while(draw_start > 0) {
            // A run extends nearer while clip rises, then through any equal clips. Its road strips
            // are painted before its sprites, so those sprites sit on that stretch of road, and
            // nearer runs painted later can cover them.
            while(draw_end >= 0 && buffer[draw_end].clip < buffer[draw_end + 1].clip){ draw_end--; }
            while(draw_end >= 0 && buffer[draw_end].clip == buffer[draw_end + 1].clip) { draw_end--; }
            for(int i = draw_start; i > draw_end; i--) {
                drawSegment(i);
            }
            for(int i = draw_start; i > draw_end; i--) {
                drawObjects(i);
                while (car_index >= 0 && getAbsoluteSegmentIndex(cam.z + i * 150) == getAbsoluteSegmentIndex(cars.get(car_index).getZ(alpha))){
                    drawCar(cars.get(car_index), i, alpha);
                    car_index--;
                }
                if(i == player_segment) {
                    if(player != null && player_scale > 0) {
                        player.draw(320.0f + Tween.linear(buffer[i].real_x, buffer[i + 1].real_x, player_position) * player_scale * projection.val[Matrix4.M00],
                                180.0f + (Tween.linear(buffer[i].real_y, buffer[i + 1].real_y, player_position) - cam.y) * player_scale * projection.val[Matrix4.M11],
                                player_scale * projection.val[Matrix4.M00]);
                    }
                }
            }
            // The run's nearest index becomes the next run's start. The loop ends once draw_end
            // has passed index 0.
            draw_start = draw_end--;
        }
    }

    private void drawSegment(int index) {
        boolean mirror = false;
        // bottom and top are the near and far screen edges, measured from the centre line. If the
        // far edge is below the near edge, the segment is hidden behind a crest and is skipped;
        // lines below -180 are off screen.
        final int bottom = (int)buffer[index].y;
        final int real_bottom = Math.max(-180, bottom);
        final int top = (int)buffer[index + 1].y;
        final int color = buffer[index].color;
        if(top < bottom || index > buffer.length - 1) return;
        final int track = path[getStageIndex(cam.z + index * 150)];
        final boolean draw_left, draw_right;
        final float offset_right, offset_left;
        // On the fork, the two carriageways are the two branches. The chosen branch keeps offset 0
        // and the other is pushed by ±trackOffset.
        if(isPlayerOnFork && index < forkEnd) {
            draw_left = !stopDrawingFork || forkChoice == FORK_LEFT;
            offset_left = ((forkChoice == FORK_RIGHT) ? trackOffset : 0);
            draw_right = !stopDrawingFork || forkChoice == FORK_RIGHT;
            offset_right = offset_left - trackOffset;
            mirror = true;
        } else {
            offset_right = offset_left = 0;
            draw_right = draw_left = true;
        }
        canvas.setColor(mirror ? groundTransitionColors[color] : groundColor[track][color]);
        // A full-width ground quad, tinted with the ground color (or the blended one on the fork),
        // fills the rows this segment covers.
        canvas.getBatch().draw(tracks[track].getTexture(),
                        0,
                        real_bottom + 180,
                        640.0f,
                        top - real_bottom,
                        texCoords[2].getRegionX(),
                        texCoords[2].getRegionY(),
                        texCoords[2].getRegionWidth(),
                        texCoords[2].getRegionHeight(),
                        false, false);
        canvas.setColor(-1);
        for(int i = real_bottom; i < top; i++) {
            // Each scanline interpolates position, scale and carriageway gap across the segment
            // and samples one texel row of the road band, so the texture follows the perspective.
            final float lerp = (i - bottom) / (float)(top - bottom);
            final float base_x = Tween.linear(buffer[index].x, buffer[index + 1].x, lerp);
            final float scale = Tween.linear(buffer[index].scale, buffer[index + 1].scale, lerp);
            final float distance = Tween.linear(buffer[index].distance, buffer[index + 1].distance, lerp) * scale;
            final float width =  1500.0f * scale;
            // A negative gap crops the left strip. For example, width 100 and distance -20 give
            // 0.8, an 80-pixel strip using 80% of the texture width.
            final float width_crop = (mirror && forkChoice == FORK_LEFT) ? 1 : (width + Math.min(0, distance)) / width;
            float draw_x1 = 320.0f + base_x + distance + offset_right * scale;
            float draw_x2 = 320.0f + base_x - width - distance - offset_left * scale;
            // The unchosen branch is mirrored: base_x is negated and 2·cam.x·scale undoes the
            // camera shift, so that branch bends the opposite way.
            if(mirror) {
                if (forkChoice == FORK_LEFT) {
                    draw_x1 = 320.0f - base_x + distance + (offset_right - cam.x * 2) * scale;
                } else {
                    draw_x2 = 320.0f - base_x - width - distance - (offset_left + cam.x * 2) * scale;
                }
            }
            if(draw_right) {
                debug_roadLines++;
                canvas.getBatch().draw(tracks[track].getTexture(),
                        draw_x1,
                        180 + i,
                        width,
                        1,
                        texCoords[color].getRegionX(),
                        (int)(texCoords[color].getRegionY() + lerp * texCoords[color].getRegionHeight()),
                        texCoords[color].getRegionWidth(),
                        1,
                        false, false);
            }
            if(draw_left) {
                debug_roadLines++;
                canvas.getBatch().draw(tracks[track].getTexture(),
                        draw_x2,
                        180 + i,
                        width_crop * width,
                        1,
                        texCoords[color].getRegionX(),
                        (int)(texCoords[color].getRegionY() + lerp * texCoords[color].getRegionHeight()),
                        (int)(width_crop * texCoords[color].getRegionWidth()),
                        1,
                        false, false);
            }
        }
    }

    private void drawObjects(int index) {
        // Only segments with scale in 0..1 get scenery, which excludes the nearest clamped ones.
        if(buffer[index].scale < 0 || buffer[index].scale > 1) return;
        for(int i = 0; i < 8; i++) {
            // A zero word ends the list early; at most 8 objects are read.
            if(buffer[index].objects[i] == 0) return;
            // high 16 bits: sprite id, low 16 bits: signed lateral position
            final int sprite = (buffer[index].objects[i] >> 16) & 0xFFFF;
            // For example, the word 0x0003FF38 gives sprite 3 at position (short)0xFF38 = -200.
            final int position = (short)(buffer[index].objects[i] & 0xFFFF);
            final float width, height, x, y;
            // With flag bit 1, the sprite keeps its unscaled width and is anchored at its
            // position, extending right when the position is positive and left otherwise. Other
            // sprites scale with depth and are centred.
            if((Scenery.getFlags(sprite) & 1) != 0) {
                width = Scenery.getScaledWidth(sprite);
                height = Scenery.getScaledHeight(sprite) * buffer[index].scale;
                x = 320.0f + buffer[index].x + position * buffer[index].scale - width * (position > 0 ? 0 : 1);
                y = 180.0f + buffer[index].y + Scenery.getY(sprite) * buffer[index].scale - 1;
            } else {
                width = Scenery.getScaledWidth(sprite) * buffer[index].scale;
                height = Scenery.getScaledHeight(sprite) * buffer[index].scale;
                x = 320.0f + buffer[index].x + position * buffer[index].scale - width / 2;
                y = 180.0f + buffer[index].y + Scenery.getY(sprite) * buffer[index].scale - 1;
            }
            // Culled when fully off screen, or when its top is below this segment's clip line,
            // meaning a nearer crest hides it.
            if(x + width < 0 || x > 640.0f ||
                    y + height < 0 || y > 360.0f ||
                    y + height < buffer[index].clip) continue;
            debug_sceneryObjects++;
            canvas.draw(Scenery.getSprite(sprite), x, y, width, height);
        }
    }

    private void drawCar(ComputerCar car, int index, float alpha) {
        final float carZ = car.getZ(alpha);
        final float carX = car.getX(alpha);
        final float car_position = getSegmentPosition(carZ);
        // A negative scale means the car is behind the camera, and it is not drawn.
        final float car_scale = 1 / (carZ - cam.z);
        final int lefthand = car.isLefthand() ? -1 : 1;
        final int forkMod;
        // While the player is on the fork, cars on the branch not taken get forkMod -1, which
        // mirrors the road curve they follow.
        if (isPlayerOnFork && car.isLefthand() != (forkChoice == FORK_LEFT)) {
            forkMod = -1;
        } else {
            forkMod = 1;
        }
        if(!car.isActive() || car_scale < 0) return;
        // x combines half the 1500-unit road width toward the car's side, the car's own x, the
        // curve, its side's carriageway gap and the fork offset for unchosen-side cars. The camera
        // x is then subtracted and the sum is projected.
        final float screen_x = (320.0f + (
                (lefthand * 1500 / 2) +
                carX +
                Tween.linear(buffer[index].real_x, buffer[index + 1].real_x, car_position) * forkMod +
                Tween.linear(buffer[index].distance, buffer[index + 1].distance, car_position) * lefthand -
                cam.x +
                (car.isLefthand() == (forkChoice == 1) ? 0 : trackOffset) * forkMod
        ) * car_scale * projection.val[Matrix4.M00]);
        final float screen_y = 180.0f + (
                Tween.linear(buffer[index].real_y, buffer[index + 1].real_y, car_position) - cam.y) * car_scale * projection.val[Matrix4.M11];
        final float width = car.getWidth() * car_scale * projection.val[Matrix4.M00];
        // Height is projected with M00, like width, so the sprite keeps its aspect ratio.
        final float height = car.getHeight() * car_scale * projection.val[Matrix4.M00];
        debug_sceneryObjects++;
        canvas.draw(com.pridalor.slipstream.gameobjects.RoadCars.getImage(car.getType(),
                com.pridalor.slipstream.gameobjects.RoadCars.getState(
                        cam.x,
                        car.getAbsoluteX(alpha, getDistance(carZ)),
                        cam.z,
                        carZ
                )),
                screen_x - width / 2,
                screen_y,
                width,
                height
        );
    }

    /**
     * The cast truncates toward zero, so every z in (-150, 150) maps to segment 0.
     */
    private int getAbsoluteSegmentIndex(float zValue) { return (int)(zValue / 150.0f); }

    private int getRelativeSegmentIndex(float zValue) {
        final int length = trackSize + (hasForks ? 1250 : 0);
        // The double modulo keeps the result in [0, length) for negative input. For example, with
        // length 5250, absolute index -1 becomes 5249.
        return (getAbsoluteSegmentIndex(zValue) % length + length) % length;
    }

    /**
     * Fraction through the current segment, which stays positive for negative z. For example, z =
     * -30 gives 120/150 = 0.8.
     */
    private float getSegmentPosition(float zValue) { return ((zValue % 150.0f + 150.0f) % 150.0f) / 150.0f; }

    private int getStageIndex(float zValue) {
        final int length = trackSize + (hasForks ? 1250 : 0);
        // Every length segments is one stage, wrapped onto path. For example, absolute index 12000
        // with length 5250 gives stage 2.
        return (getAbsoluteSegmentIndex(zValue) / length % path.length + path.length) % path.length;
    }

    /**
     * Alternates 0 and 1 every 4 segments: segments 0–3 give 0 and segments 4–7 give 1.
     */
    private int getColor(float zValue) { return (((getAbsoluteSegmentIndex(zValue) / 4) % 2) + 2) % 2; }

    private Track.TrackSegment getSegment(float zValue) {
        if(hasForks) {
            final int relative_z = getRelativeSegmentIndex(zValue);
            // Fork segments all come from the chosen fork track; other segments come from the
            // track assigned to the current stage.
            if(relative_z >= trackSize) {
                return fork[forkChoice].segments[relative_z - trackSize];
            } else {
                return tracks[path[getStageIndex(zValue)]].segments[relative_z];
            }
        } else {
            return tracks[path[getStageIndex(zValue)]].segments[getRelativeSegmentIndex(zValue)];
        }
    }

    // tracks are laid out as a triangle: row n holds n tracks, each branching to two in the next row
    public int findNextTrack(int track, boolean rightPath) {
        // The loop stops at the first row whose end, index(index+1)/2, exceeds track; next is that
        // end. For example, track 1 ends with index 2 and next 3, giving 3 + 0 = 3, or 4 on the
        // right path. Track 0 gives 1 or 2. The result is wrapped into tracks.length.
        int index = 0, next = 0, result = 0;
        while(next <= track) {
            index++;
            next = (index * (index + 1)) / 2;
        }
        result = next + (track - ((index - 1) * index) / 2);
        return (((result + (rightPath ? 1 : 0)) % tracks.length) + tracks.length) % tracks.length;
    }

    public float getPlayerStageProgress() {
        // The fraction runs through the whole stage, fork included, in the range 0 to below 1.
        return ((float)getRelativeSegmentIndex(player.getZ())) / (trackSize + (hasForks ? 1250 : 0));
    }

    public int getPlayerStage() {
        if(player != null) {
            return getStageIndex(player.getZ());
        }
        return 0;
    }

    public int getPlayerTrack() {
        if(player != null) {
            return path[getPlayerStage()];
        }
        return 0;
    }

    public int getNextTrack() {
        if(player != null) {
            return path[(getPlayerStage() + 1) % path.length];
        }
        return 0;
    }

    public boolean isPlayerOnTrack() {
        if(player != null) {
            final float d = getSegment(player.getZ()).dist;
            // The player is on track while |x| lies within the 1500-wide carriageway that starts
            // dist from the centre. For example, with dist 200, |x| = 900 is on and 100 or 1800 is
            // off. With no player it reports true.
            if(Math.abs(player.getX()) < d || Math.abs(player.getX()) > d + 1500.0f) return false;
        }
        return true;
    }

    /**
     * The index is wrapped in both directions, so negative or oversized track numbers still
     * resolve.
     */
    public int getBackground(int track) { return tracks[(track % tracks.length + tracks.length) % tracks.length].getBackground(); }

    public String getName(int track) { return tracks[(track % tracks.length + tracks.length) % tracks.length].getName(); }

    /**
     * Reads the objects one car length ahead of the player.
     */
    public int[] getObjects() { return getSegment(player.getZ() + PlayerCar.getLength()).objects; }

    public boolean isPlayerOnFork() { return isPlayerOnFork; }

    public float getTransitionRatio() { return transitionRatio; }

    /**
     * Returns 1 at the default field of view, since M00 is then 320.
     */
    public float getFovX() { return projection.val[Matrix4.M00] / 320.0f; }

    public float getFovY() { return projection.val[Matrix4.M11] / 180.0f; }

    public void setCameraLock(boolean cameraLock) { this.cameraLock = cameraLock; }

    public float getCamY() { return cam.y; }

    public float getDistance(float z) {
        // Fork segments are included, because this goes through getSegment.
        return getSegment(z).dist;
    }
}
