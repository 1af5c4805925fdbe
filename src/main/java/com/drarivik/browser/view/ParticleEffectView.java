/*
 * Draws short-lived square particles that travel along small curved trails from an emission area.
 * emitParticles adds particles to a shared list. Each onDraw removes finished particles and draws
 * the rest, and drawing a particle first advances it one frame. Each frame moves the particle
 * along its trail while it fades and shrinks, until its alpha or size reaches zero.
 * updateParticles also advances particles but draws nothing, and all particles share one paint
 * whose alpha each sets just before it is drawn.
 */
package com.drarivik.browser.view;

import com.drarivik.browser.utils.ScreenMetrics;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;


import java.util.Iterator;
import java.util.LinkedList;

public class ParticleEffectView extends View {
    /**
     * the scale of the particles
     */
    static final float[] SIZES = {8f, 6f, 4f};
    /**
     * the paint and the various particles paths
     */
    final Paint paint = new Paint();
    /**
     * Unit-scale trail templates: each starts at the origin and curves to an end point between
     * -5.8 and -10 in x with a small y offset. A particle copies one, then scales, rotates and
     * moves the copy.
     */
    final Path pathOne = new Path();
    final Path pathTwo = new Path();
    final Path pathThree = new Path();
    final Path pathFour = new Path();
    final Path pathFive = new Path();
    final Path pathSix = new Path();
    final Path pathSeven = new Path();
    final Path pathEight = new Path();

    /**
     * Particles in emission order; finished ones are removed through iterators in onDraw and
     * updateParticles.
     */
    final LinkedList<Particle> particles = new LinkedList<Particle>();

    private Bitmap screenShot = null;

    public ParticleEffectView(Context context) {
        super(context);
        initPaths();
    }

    public ParticleEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaths();
    }


    /**
     * init the various particles paths
     */
    private void initPaths() {
        paint.setColor(0xFF1898DC);
        paint.setStyle(Paint.Style.FILL);

        pathOne.moveTo(0f, 0f);
        pathOne.quadTo(2f, 1f, -10f, 2f);

        pathTwo.moveTo(0f, 0f);
        pathTwo.quadTo(1.9f, -.85f, -9f, -1.7f);

        pathThree.moveTo(0f, 0f);
        pathThree.quadTo(1.1f, 0.8f, -7.8f, 1.6f);

        pathFour.moveTo(0f, 0f);
        pathFour.quadTo(1.3f, -1.05f, -9.5f, -2.1f);


        pathFive.moveTo(0f, 0f);
        pathFive.quadTo(2f, 0.6f, -5.8f, 1.2f);

        pathSix.moveTo(0f, 0f);
        pathSix.quadTo(1f, -.9f, -7.5f, -1.8f);

        pathSeven.moveTo(0f, 0f);
        pathSeven.quadTo(2.3f, -.75f, -8.9f, -1.5f);

        pathEight.moveTo(0f, 0f);
        pathEight.quadTo(1.4f, 1.3f, -7.6f, 2.6f);
    }

    public class Particle {
        private int frame;

        private int alpha;

        private RectF bounds;

        private float startX, startY;

        private Path trailPath;

        private Matrix matrix;

        private PathMeasure pathMeasure;

        private RectF rect;

        private boolean finished;

        private int shapeIndex;

        private int flip;

        private float size;

        public Particle(float startX, float containerWidth, float startY,
                        float height) {
            frame = 0;
            alpha = 255;
            bounds = new RectF();
            trailPath = new Path();
            matrix = new Matrix();
            pathMeasure = new PathMeasure();
            finished = false;
            // Picks one of the eight templates (0 to 7) uniformly, and a 50/50 flip value that
            // selects which scale pair step uses.
            shapeIndex = (int) (Math.random() * 8);
            flip = (int) (Math.random() * 2);

            // x falls in [startX + 0.17w, startX + 0.82w): with w = 100 and startX = 0 that is 17
            // to 82. y starts at startY plus height.
            this.startX = (float) (Math.random() * containerWidth * 0.65 + containerWidth * 0.17 + startX);
            this.startY = startY + height;
            this.size = ScreenMetrics.dpToPx(SIZES[(int) (Math.random() * 3)]);
            this.rect = new RectF(0f, size, size, 0f);
        }

        public void step() {
            final int minFrameCount = 20;

            // setScale resets the whole matrix, which discards the position matrix written by
            // getMatrix on the previous frame, so one Matrix serves both roles.
            if (flip == 0) {
                matrix.preScale(1f, -1f);
                matrix.setScale(ScreenMetrics.dpToPx(80f),
                        ScreenMetrics.dpToPx(35f));
            } else {
                matrix.setScale(ScreenMetrics.dpToPx(90f),
                        ScreenMetrics.dpToPx(15f));
            }

            // The trail is rebuilt from its template every frame, so the transform is applied to a
            // fresh copy and never accumulates.
            if (shapeIndex == 0) {
                trailPath.set(pathOne);
            } else if (shapeIndex == 1) {
                trailPath.set(pathTwo);
            } else if (shapeIndex == 2) {
                trailPath.set(pathThree);
            } else if (shapeIndex == 3) {
                trailPath.set(pathFour);
            } else if (shapeIndex == 4) {
                trailPath.set(pathFive);
            } else if (shapeIndex == 5) {
                trailPath.set(pathSix);
            } else if (shapeIndex == 6) {
                trailPath.set(pathSeven);
            } else if (shapeIndex == 7) {
                trailPath.set(pathEight);
            }
            // A -90 degree rotation maps (x, y) to (y, -x), so the template's long negative-x run
            // ends up along positive y before the move to the start point.
            matrix.postRotate(-90f);
            matrix.postTranslate(startX, startY);
            trailPath.transform(matrix);
            pathMeasure.setPath(trailPath, false);

            // The frame budget shrinks by 10 each frame with a floor of 20, and the particle sits
            // at length * frame / budget. At frame 10 that is 10/350, about 3% of the trail; at
            // frame 40 it is 40/50, or 80%. Later frames pass the end, and PathMeasure pins the
            // distance to the path length.
            int frameCount = 450 - frame * 10;
            if (frameCount < minFrameCount)
                frameCount = minFrameCount;

            float segment = pathMeasure.getLength() / frameCount;
            // Flag 1 is PathMeasure.POSITION_MATRIX_FLAG, so the matrix holds only the translation
            // to that point, and the square is not turned along the curve.
            pathMeasure.getMatrix(segment * frame, matrix, 1);
            bounds.setEmpty();
            rect = new RectF(0f, size, size, 0f);
            paint.setAlpha(alpha);
            matrix.mapRect(bounds, rect);

            invalidate();
            frame++;
            // Alpha falls by 5 per frame from 255 and reaches 0 at frame 51. Size falls by 0.3 px
            // per frame, since the rect's width equals the current size: a 16 px particle lasts
            // about 54 frames, so alpha ends it first. Negative values are clamped, which makes
            // the exact-zero checks reachable.
            alpha = 255 - frame * 5;
            alpha = alpha < 0 ? 0 : alpha;
            size = rect.width() - 0.3f;
            size = size < 0 ? 0 : size;
            if (alpha == 0 || size == 0) {
                finished = true;
            }
        }

        public void draw(Canvas canvas) {
            step();

            // A particle that finishes during this step is not drawn, and onDraw removes it on the
            // next pass.
            if (!finished && bounds != null) {
                canvas.drawRect(bounds, paint);
            }

        }

        public boolean isFinished() {
            return (finished);
        }
    }

    /**
     * update all of the particles
     */
    public void updateParticles() {
        // Each live particle advances one frame here and again when onDraw draws it, so it ages
        // two frames per cycle when both run.
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            if (particle.isFinished()) {
                iterator.remove();
            } else {
                particle.step();
            }
        }
    }

    /**
     * emit particles
     *
     * @param rateCount      the count to be emitted
     */
    public void emitParticles(float x, float particlesWidth, float y, float moveDistance, int rateCount) {
        // Adding particles does not invalidate the view. Once a draw happens, each step's
        // invalidate keeps requesting frames while particles remain.
        for (int i = 0; i < rateCount; i++) {
            particles.add(new Particle(x, particlesWidth, y, moveDistance));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            if (particle.isFinished()) {
                iterator.remove();
            } else {
                particle.draw(canvas);
            }
        }
    }

    /**
     * set the screen shot
     */
    public void setScreenShot(Bitmap screen_shot) {
        // The previous bitmap is recycled unless it already was, so a caller must not keep using
        // it after passing a replacement.
        if (screenShot != null && !screenShot.isRecycled()) {
            screenShot.recycle();
        }
        screenShot = screen_shot;
    }
}
