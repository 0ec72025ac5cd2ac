/*
 * Draws a see-through loading overlay with OpenGL ES 2.0: a half-alpha black rectangle over the
 * whole surface, plus a cyan quarter-disc and an outline arc whose size pulses. The view sits
 * above its window with an RGBA surface and redraws continuously until destroy switches it to
 * on-demand rendering and finishes the host activity. The renderer callbacks run in a fixed order.
 * onSurfaceCreated builds the shader program and turns on blending. onSurfaceChanged packs the
 * quad, the arc line segments and the wedge triangles into one vertex buffer plus an index buffer,
 * and records where each part starts. onDrawFrame steps the scale animation and draws the three
 * parts from those shared buffers at those offsets.
 */
package com.sollevel.malith.naginimusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import androidx.appcompat.app.AppCompatActivity;

import com.sollevel.malith.naginimusic.Log.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings({"unused", "all"})
@SuppressLint("ViewConstructor")
class LoadScreenView extends GLSurfaceView {

    private GLRenderer renderer;

    LoadScreenView(Context context) {
        super(context);
        // The client version and the 8-bit-per-channel config with alpha must be set before
        // setRenderer, as GLSurfaceView requires. With setZOrderOnTop and the RGBA_8888 holder
        // format, they let the transparent clear color and blended alpha show what lies beneath.
        setEGLContextClientVersion(2);
        setZOrderOnTop(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        renderer = new GLRenderer();
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    void destroy(AppCompatActivity context) {
        try {
            // Stops per-frame redraws before finishing; a Throwable from either call is only
            // logged and never reaches the caller.
            setRenderMode(RENDERMODE_WHEN_DIRTY);
            context.finish();
        } catch (Throwable ignored) {
            Log.e("error", "");
        }
    }

    // Holds GL handles and animation state that its callbacks write on the GL thread; fields set
    // in onSurfaceChanged must exist before onDrawFrame reads them.
    private static class GLRenderer extends GLES20 implements GLSurfaceView.Renderer {

        private float[] projectionM, viewM;
        private int shaderProgram, VBO, EBO;
        /**
         * Float indexes into the shared vertex buffer where the arc segments and the wedge
         * triangles start; onDrawFrame multiplies them by 4 to get byte offsets.
         */
        private int circleOffset, filledCircleOffset;
        private float sWidth, sHeight;
        /**
         * Wedge scale, animated between 0.05 and 1.5; isIncreasing picks the direction and
         * lastCalledTime holds the time of the last step, with 0 meaning no frame drawn yet.
         */
        private float scaleFactor = 0.05f;
        private long lastCalledTime = 0;
        private boolean isIncreasing = true;

        GLRenderer() {
            lastCalledTime = 0;
            scaleFactor = 0.05f;
            isIncreasing = true;
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            glClearColor(0f, 0f, 0f, 0f);
            String vShader = "attribute vec3 vPosition;" +
                    "uniform mat4 projectionM;" +
                    "uniform mat4 viewM;" +
                    "uniform mat4 modelM;" +
                    "void main(){" +
                    "   gl_Position=projectionM*viewM*modelM*vec4(vPosition,1.0);" +
                    "}";
            String fShader = "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main(){" +
                    "  gl_FragColor=vColor;" +
                    "}";
            int[] compiled = new int[1];
            int vertexS = glCreateShader(GL_VERTEX_SHADER);
            glShaderSource(vertexS, vShader);
            glCompileShader(vertexS);
            glGetShaderiv(vertexS, GL_COMPILE_STATUS, compiled, 0);
            // A failed compile or link is only logged; setup goes on with the failed handle.
            if (compiled[0] == 0) {
                Log.e("vertex compile", glGetShaderInfoLog(vertexS));
            }
            int fragmentS = glCreateShader(GL_FRAGMENT_SHADER);
            glShaderSource(fragmentS, fShader);
            glCompileShader(fragmentS);
            compiled[0] = 0;
            glGetShaderiv(fragmentS, GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("fragment compile", glGetShaderInfoLog(fragmentS));
            }
            shaderProgram = glCreateProgram();
            glAttachShader(shaderProgram, vertexS);
            glAttachShader(shaderProgram, fragmentS);
            glLinkProgram(shaderProgram);
            compiled[0] = 0;
            glGetProgramiv(shaderProgram, GL_LINK_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("link error", glGetProgramInfoLog(shaderProgram));
            }
            // enable blending
            glEnable(GL_BLEND);
            // Source-alpha blending, so the 0.5-alpha black and the 0.7-alpha cyan mix with what
            // was drawn beneath them.
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            sWidth = width;
            sHeight = height;
            // Quad corners in pixels covering the whole surface; the indices below split it into
            // triangles 0-1-2 and 0-2-3.
            float[] sqVertices = {
                    0f, 0f, 0.0f,
                    0f, height, 0.0f,
                    width, height, 0.0f,
                    width, 0f, 0.0f
            };
            short[] indices = {0, 1, 2, 0, 2, 3};
            projectionM = new float[16];
            // Bottom is height and top is 0, so coordinates are pixels with y growing downward
            // from the top-left corner.
            Matrix.orthoM(projectionM, 0, 0f, width, height, 0f, -1.0f, 1.0f);
            // view
            viewM = new float[16];
            Matrix.setLookAtM(viewM, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
            // circle
            float rad = width <= height ? width / 3f : height / 3f;
            rad = -1f * rad;// cw: -1,   ccw: 1
            // Worked case: on a 1080x1920 surface the radius is 1080 / 3 = 360, negated to -360.
            int totalVertices;
            totalVertices = 45;
            float[] circle = new float[totalVertices * 6];
            float[] filledCircle = new float[totalVertices * 9];
            // The first segment starts at angle 0, that is (rad, 0); each pass ends where the next
            // one begins.
            float prevX = rad, prevY = 0.0f;
            for (int i = 0; i < totalVertices; i++) {
                int j = i * 6, k = i * 9;
                double angle = 2.0f * (i + 1);// cw: theta = 360-a,   ccw: a
                // Angles run 2°, 4°, ... 90°, so the 45 steps sweep a quarter turn; with rad =
                // -360 the first point is about (-359.8, -12.6), negative on both axes.
                float newX = (float) Math.cos(Math.toRadians(angle)) * rad;
                float newY = (float) Math.sin(Math.toRadians(angle)) * rad;
                // Each outline segment stores its two endpoints in 6 floats, giving 90 vertices
                // for GL_LINES.
                circle[j] = prevX;
                circle[j + 1] = prevY;
                circle[j + 2] = 0f;
                circle[j + 3] = newX;
                circle[j + 4] = newY;
                circle[j + 5] = 0f;
                // Each wedge triangle is the origin, the new point and the previous point in 9
                // floats, giving 135 vertices for GL_TRIANGLES.
                filledCircle[k] = 0f;
                filledCircle[k + 1] = 0f;
                filledCircle[k + 2] = 0f;
                filledCircle[k + 3] = newX;
                filledCircle[k + 4] = newY;
                filledCircle[k + 5] = 0f;
                filledCircle[k + 6] = prevX;
                filledCircle[k + 7] = prevY;
                filledCircle[k + 8] = 0f;
                prevX = newX;
                prevY = newY;
            }
            // prepare buffers
            ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
            // Native byte order is needed because glBufferData copies the raw bytes.
            dlb.order(ByteOrder.nativeOrder());
            ShortBuffer drawListBuffer = dlb.asShortBuffer();
            drawListBuffer.put(indices);
            drawListBuffer.position(0);
            ByteBuffer bb = ByteBuffer.allocateDirect((circle.length + filledCircle.length + sqVertices.length) * 4);
            bb.order(ByteOrder.nativeOrder());
            FloatBuffer vertexBuffer = bb.asFloatBuffer();
            // Layout in floats: quad 0-11, arc 12-281, wedge 282-686; 687 floats make 2748 bytes.
            vertexBuffer.put(sqVertices).put(circle).put(filledCircle);
            vertexBuffer.position(0);
            // circleOffset is 12 and filledCircleOffset is 12 + 270 = 282.
            circleOffset = sqVertices.length;
            filledCircleOffset = circleOffset + circle.length;
            int[] rect = new int[2];
            // Frees the buffers from an earlier size change; on the first call both handles are 0,
            // which glDeleteBuffers ignores.
            glDeleteBuffers(2, new int[]{VBO, EBO}, 0);
            glGenBuffers(2, rect, 0);
            // fill indices and square buffers
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, rect[0]);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, drawListBuffer.capacity() * 2, drawListBuffer, GL_STATIC_DRAW);
            glBindBuffer(GL_ARRAY_BUFFER, rect[1]);
            glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL_STATIC_DRAW);
            // rect[1] holds vertex data and rect[0] holds indices; onDrawFrame binds them through
            // these fields.
            VBO = rect[1];
            EBO = rect[0];
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            long newTime = System.currentTimeMillis();
            // The first frame only records the time, so it takes no step.
            if (lastCalledTime == 0)
                lastCalledTime = newTime;
            long delay = 10;
            // Takes at most one 0.05 step per frame once 10 ms have passed, so the pulse speed
            // follows the frame rate. Rising from 0.05 takes about 29 steps before the value is
            // clamped to 1.5 and the direction flips.
            if (newTime - lastCalledTime >= delay) {
                lastCalledTime = newTime;
                if (isIncreasing) {
                    if (scaleFactor < 1.5f) {
                        scaleFactor = scaleFactor + 0.05f;
                    } else {
                        scaleFactor = 1.5f;
                        isIncreasing = false;
                    }
                } else {
                    if (scaleFactor > 0.05f) {
                        scaleFactor = scaleFactor - 0.05f;
                    } else {
                        scaleFactor = 0.05f;
                        isIncreasing = true;
                    }
                }
            }
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            glUseProgram(shaderProgram);
            // Get the attribute location
            int positionAttrib = glGetAttribLocation(shaderProgram, "vPosition");
            // Get uniform locations
            int colorAttrib = glGetUniformLocation(shaderProgram, "vColor");
            int projectionAttrib = glGetUniformLocation(shaderProgram, "projectionM");
            int viewAttrib = glGetUniformLocation(shaderProgram, "viewM");
            int modelAttrib = glGetUniformLocation(shaderProgram, "modelM");
            // projection and view matrices are created in onSurfaceChanged
            glUniformMatrix4fv(projectionAttrib, 1, false, projectionM, 0);
            glUniformMatrix4fv(viewAttrib, 1, false, viewM, 0);
            // Enable the attribute array
            glBindBuffer(GL_ARRAY_BUFFER, VBO);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, EBO);
            glEnableVertexAttribArray(positionAttrib);
            // A 12-byte stride is three floats per vertex; offset 0 starts at the quad.
            glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 12, 0);
            float[] orthoM = new float[16];
            // An ortho box of -1..1 on every axis gives the identity matrix, so the quad uses
            // projection and view only.
            Matrix.orthoM(orthoM, 0, -1, 1, -1, 1, -1, 1);
            glUniformMatrix4fv(modelAttrib, 1, false, orthoM, 0);
            // black rectangle
            glUniform4fv(colorAttrib, 1, new float[]{0f, 0f, 0f, 0.5f}, 0);
            // Six indices from the bound element buffer draw the full-surface quad.
            glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0);
            // cyan filled circle
            Matrix.translateM(orthoM, 0, sWidth, sHeight, 0f);
            Matrix.scaleM(orthoM, 0, scaleFactor, scaleFactor, 0f);
            glUniformMatrix4fv(modelAttrib, 1, false, orthoM, 0);
            glUniform4fv(colorAttrib, 1, new float[]{0f, 1f, 1f, 0.7f}, 0);
            // Byte offset 282 * 4 = 1128 skips the quad and the arc.
            glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 12, filledCircleOffset * 4);
            // Line width affects only the GL_LINES draw below; triangle draws ignore it.
            glLineWidth(7f);
            glDrawArrays(GL_TRIANGLES, 0, 135);
            // scale model to 1.5
            Matrix.scaleM(orthoM, 0, 1.5f, 1.5f, 0f);
            glUniformMatrix4fv(modelAttrib, 1, false, orthoM, 0);
            // circle outline
            glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 12, circleOffset * 4);
            glDrawArrays(GL_LINES, 0, 90);
            // Disable the attribute array
            glDisableVertexAttribArray(positionAttrib);
        }
    }
}
