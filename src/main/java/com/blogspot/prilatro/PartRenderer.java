/*
 * Each frame folds the pending drag into a kept rotation. It builds an orthographic projection
 * from the surface size and zoom, and a view shifted by pan. It then draws every component that
 * mNoRender leaves visible, shifted by its explode offset while explode is on. A pending tap is
 * picked in the same frame through the model's CheckSelect with the very matrix used for drawing,
 * so the highlight matches the screen, and a hit's name is toasted on the UI thread.
 * onSurfaceCreated and onSurfaceChanged must run before the first frame, which needs the shader
 * handles and the surface size.
 */
package com.blogspot.prilatro;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.widget.Toast;

import com.blogspot.prilatro.common.Model;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the part's model with OpenGL ES 2.0. The activity and PartGLSurfaceView write the public
 * fields on the UI thread; each frame reads them on the GL thread.
 */
public class PartRenderer implements GLSurfaceView.Renderer
{
    /**
     * Must be an Activity, because onDrawFrame casts it to post the tap's toast to the UI thread.
     */
    private final Context mContext;

    // The part's model; its Java arrays are released in onStop
    public Model mAutoComponent;
    // One entry per component, 0 meaning drawn and tested by CheckSelect
    public int[] mNoRender;

    // Rotation in degrees added by a drag since the last frame
    public volatile float mDeltaX;
    /**
     * Turns about the x axis, as mDeltaX turns about y; every frame that applies them clears both.
     */
    public volatile float mDeltaY;
    public volatile float mPanX;
    public volatile float mPanY;
    /**
     * Divides the orthographic extents, so a zoom of 2 shows half the width and doubles the
     * model's size on screen.
     */
    public volatile float mZoom = 1.0f;
    // Explode spread set by the seekbar, 1.0 being neutral
    public volatile float mSeekPosition = 1.0f;
    public volatile boolean mExplodeEnabled;
    public volatile boolean mTap;
    /**
     * True when the last pick hit; while it holds, the component at hit_index is drawn in the
     * highlight colour.
     */
    public volatile boolean mHighlight;
    /**
     * Lets the GL thread itself clear the rotation and any pending drag on the next frame, since
     * that thread owns the matrices.
     */
    public volatile boolean mReset;
    public volatile int mScreenX;
    public volatile int mScreenY;

    private final float[] mAccumulatedRotation = new float[16];
    private final float[] mCurrentRotation = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] mMVPMatrix = new float[16];
    private final float[] mExplodeMatrix = new float[16];
    private final float[] mTemp = new float[16];

    /**
     * Surface size in pixels, zero until onSurfaceChanged; used for the aspect ratio and handed to
     * CheckSelect.
     */
    private int mWidth;
    private int mHeight;

    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mNormalHandle;
    private int mColorHandle;

    // Lit by the normal turned to the screen, so faces facing the viewer are brightest
    private static final String VERTEX_SHADER =
            "uniform mat4 u_MVPMatrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec3 a_Normal;\n"
            + "attribute vec4 a_Color;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "  vec3 n = normalize(mat3(u_MVPMatrix) * a_Normal);\n"
            + "  v_Color = vec4(a_Color.rgb * max(abs(n.z), 0.3), a_Color.a);\n"
            + "  gl_Position = u_MVPMatrix * a_Position;\n"
            + "}\n";

    /**
     * Passes on the colour lit per vertex. abs(n.z) lights faces turned away as brightly as faces
     * turned toward the viewer. The 0.3 floor keeps an edge-on face at 30% of its colour instead
     * of black.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec4 v_Color;\n"
            + "void main() {\n"
            + "  gl_FragColor = v_Color;\n"
            + "}\n";

    /**
     * part is the normalized name, e.g. "disc_brakes", which names its model in res/raw.
     */
    public PartRenderer(Context context, String part)
    {
        mContext = context;
        // getIdentifier returns 0 for a name with no raw resource, and openRawResource then
        // throws, so the part name must match a file in res/raw.
        int modelId = context.getResources().getIdentifier(part, "raw", context.getPackageName());
        mAutoComponent = new Model(context.getResources().openRawResource(modelId));
        mNoRender = new int[mAutoComponent.component_count];
        resetRotation();
    }

    public void resetRotation()
    {
        Matrix.setIdentityM(mAccumulatedRotation, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config)
    {
        GLES20.glClearColor(0.9f, 0.9f, 0.9f, 1.0f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        mNormalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
        mColorHandle = GLES20.glGetAttribLocation(program, "a_Color");
    }

    private static int loadShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);
        // Kept for picking
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 unused)
    {
        if (mReset) {
            resetRotation();
            mDeltaX = 0.0f;
            mDeltaY = 0.0f;
            mReset = false;
        }

        // Turn the accumulated rotation by this frame's drag, which is then used up
        Matrix.setIdentityM(mCurrentRotation, 0);
        Matrix.rotateM(mCurrentRotation, 0, mDeltaX, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(mCurrentRotation, 0, mDeltaY, 1.0f, 0.0f, 0.0f);
        mDeltaX = 0.0f;
        mDeltaY = 0.0f;
        // Left-multiplying applies the new turn about the screen's axes after the earlier ones;
        // the other order would turn about the model's own, already rotated axes.
        Matrix.multiplyMM(mTemp, 0, mCurrentRotation, 0, mAccumulatedRotation, 0);
        // multiplyMM's result must not share an array with its inputs, hence the round trip
        // through mTemp.
        System.arraycopy(mTemp, 0, mAccumulatedRotation, 0, 16);

        // Orthographic, as RayCast un-projects without dividing by w. The model lies within
        // radius 2 of the origin, and eye z from 2 to -2 maps to NDC z -1 to -0.5, in front
        // of RayCast's P0.
        float halfWidth = mWidth >= mHeight ? 2.0f * mWidth / mHeight : 2.0f;
        // Widens the longer side: on 800 x 400 the half extents are 4 by 2, and on 400 x 400 both
        // are 2, so the model keeps its proportions.
        float halfHeight = mWidth >= mHeight ? 2.0f : 2.0f * mHeight / mWidth;
        Matrix.orthoM(mProjectionMatrix, 0, -halfWidth / mZoom, halfWidth / mZoom,
                -halfHeight / mZoom, halfHeight / mZoom, -2.0f, 14.0f);
        // The view counts pan in eighths of the screen at zoom 1, so the model follows the finger
        Matrix.setIdentityM(mViewMatrix, 0);
        // For example, mPanX 2 with half width 2 shifts the view by 1 unit, a quarter of the
        // 4-unit width, which is 100 px on a 400 px surface.
        Matrix.translateM(mViewMatrix, 0, mPanX * halfWidth / 4.0f, mPanY * halfHeight / 4.0f, 0.0f);

        Matrix.multiplyMM(mTemp, 0, mViewMatrix, 0, mAccumulatedRotation, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mTemp, 0);

        if (mTap) {
            mTap = false;
            if (mAutoComponent.CheckSelect(mScreenX, mScreenY, mWidth, mHeight, mExplodeEnabled,
                    mMVPMatrix, mNoRender) > 0) {
                mHighlight = true;
                // Copied into a final local for the runnable, which runs later on the UI thread.
                final String name = mAutoComponent.hit_component;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, name, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                mHighlight = false;
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        for (int j = 0; j < mAutoComponent.component_count; j++) {
            if (mNoRender[j] != 0) {
                continue;
            }
            Model.Component component = mAutoComponent.components[j];

            // A fresh copy for each component, so one component's explode shift never carries over
            // to the next.
            System.arraycopy(mMVPMatrix, 0, mExplodeMatrix, 0, 16);
            if (mExplodeEnabled) {
                // Post-multiplied, so the offset is in model space and turns with the model; for
                // example, an offset x of 0.5 at spread 1.75 moves 0.875 units.
                Matrix.translateM(mExplodeMatrix, 0, component.ExplodeMVP[0] * mSeekPosition,
                        component.ExplodeMVP[1] * mSeekPosition, component.ExplodeMVP[2] * mSeekPosition);
            }
            GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mExplodeMatrix, 0);

            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, component.gl_position);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT, false, 0, component.gl_normal);
            GLES20.glEnableVertexAttribArray(mNormalHandle);
            if (mHighlight && j == mAutoComponent.hit_index) {
                // The highlight colour that CheckSelect uses
                GLES20.glDisableVertexAttribArray(mColorHandle);
                // With the array disabled, this constant value feeds a_Color for every vertex of
                // the component.
                GLES20.glVertexAttrib4f(mColorHandle, 1.0f, 0.4f, 0.0f, 1.0f);
            } else {
                GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 0, component.gl_color);
                // Re-enabled every time, since a highlighted component drawn earlier left the
                // array off.
                GLES20.glEnableVertexAttribArray(mColorHandle);
            }
            // size counts floats at three per vertex, so 9 floats draw 3 vertices, which make one
            // triangle.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, component.size / 3);
        }
    }
}
