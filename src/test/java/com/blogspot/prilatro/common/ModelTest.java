/*
 * Feeds Model hand-built byte streams to check that bad headers and ranges leave null arrays. It
 * then taps a 100 x 100 screen under an identity matrix to check which component CheckSelect picks
 * and what Triangle.intersectRayAndTriangle reports. As the expected hit point shows, pixel (x, y)
 * maps to (x / 50 - 1, 1 - y / 50), so a tap at (30, 60) lands at (-0.4, -0.2), inside the
 * lower-left triangle.
 */
package com.blogspot.prilatro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Model's file format and checks, and the picking of CheckSelect, RayCast and Triangle. With an
 * identity matrix a tap's ray runs along z from P0 at z = -0.5 towards the viewer at z = -1.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    /** A model file: ranges holds each component's index and size; normals and colours are 0. */
    private static Model model(int count, int size, int[] ranges, float[] positions) throws IOException {
        // Writes the count, the total size in floats and a float. Each range follows as two ints,
        // four floats and a newline-ended name padded to 64 bytes, and the positions come last.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        out.writeInt(size);
        out.writeFloat(1.0f);
        for (int i = 0; i < ranges.length / 2; i++) {
            out.writeInt(ranges[2 * i]);
            out.writeInt(ranges[2 * i + 1]);
            for (int k = 0; k < 4; k++) {
                out.writeFloat(0.0f);
            }
            String name = "c" + i + "\n";
            out.writeBytes(name);
            out.write(new byte[64 - name.length()]);
        }
        for (float p : positions) {
            out.writeFloat(p);
        }
        if (positions.length > 0) {
            // Zero normals and colours follow the positions: size floats and then size * 4 / 3
            // floats, 4 bytes each, so size 9 adds 4 * (9 + 12) = 84 bytes.
            out.write(new byte[4 * (size + size * 4 / 3)]);
        }
        return new Model(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** A triangle covering the lower left of the screen at depth z. */
    private static float[] triangle(float z) {
        return new float[] {-1, -1, z, 1, -1, z, -1, 1, z};
    }

    private static float[] join(float[] a, float[] b) {
        float[] both = new float[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void refusesABadCountSizeOrRange() throws IOException {
        assertNull(model(-1, 9, new int[0], new float[0]).components);
        assertNull(model(1, Integer.MAX_VALUE, new int[0], new float[0]).components);

        // Start 3 plus size 9 runs past the model's 9 floats, so that component gets no position
        // buffer.
        Model badRange = model(1, 9, new int[] {3, 9}, triangle(-0.75f));
        assertNull(badRange.components[0].gl_position);
    }

    @Test
    public void picksTheLastTriangleOfAComponent() throws IOException {
        // The second component is a single triangle, the last one of the model
        Model m = model(2, 18, new int[] {0, 9, 9, 9}, join(new float[] {5, 5, -0.75f, 6, 5, -0.75f, 5, 6, -0.75f}, triangle(-0.75f)));

        // The first component sits near x, y = 5, far outside -1..1, so only the second can be
        // hit.
        assertEquals(2, m.CheckSelect(30, 60, 100, 100, false, IDENTITY, new int[2]));
        assertEquals(1, m.hit_index);
        assertEquals("c1", m.hit_component);
    }

    @Test
    public void picksTheComponentNearestTheViewerAndSkipsHidden() throws IOException {
        Model m = model(2, 18, new int[] {0, 9, 9, 9}, join(triangle(-0.9f), triangle(-0.6f)));
        // Both triangles cover the tap, and z -0.9 is nearer the viewer at -1 than -0.6, so
        // component 0 wins.
        assertEquals(4, m.CheckSelect(30, 60, 100, 100, false, IDENTITY, new int[2]));
        assertEquals(0, m.hit_index);

        // A nonzero entry in the last argument hides component 0, leaving component 1.
        assertEquals(2, m.CheckSelect(30, 60, 100, 100, false, IDENTITY, new int[] {1, 0}));
        assertEquals(1, m.hit_index);
    }

    @Test
    public void rayMissesBehindItsStartOutsideAndOnEdges() throws IOException {
        // Behind P0, away from the viewer
        assertEquals(0, model(1, 9, new int[] {0, 9}, triangle(0.0f)).CheckSelect(30, 60, 100, 100, false, IDENTITY, new int[1]));
        // Outside: the upper right half of the screen
        assertEquals(0, model(1, 9, new int[] {0, 9}, triangle(-0.75f)).CheckSelect(80, 20, 100, 100, false, IDENTITY, new int[1]));
        // On the hypotenuse
        assertEquals(0, model(1, 9, new int[] {0, 9}, triangle(-0.75f)).CheckSelect(50, 50, 100, 100, false, IDENTITY, new int[1]));
    }

    @Test
    public void triangleTellsDegenerateAndParallelCases() {
        RayCast ray = new RayCast();
        ray.CreateRay(30, 60, 100, 100, IDENTITY);
        float[] hit = new float[3];

        float[] a = {0, 0, -0.75f, 1}, b = {1, 1, -0.75f, 1};
        // a, b and (2, 2) lie on one line, so the triangle has no area and the call returns -1.
        assertEquals(-1, Triangle.intersectRayAndTriangle(ray, new Triangle(a, b, new float[] {2, 2, -0.75f, 1}), hit));
        // A triangle standing along the ray away from it
        assertEquals(0, Triangle.intersectRayAndTriangle(ray,
                new Triangle(new float[] {0.5f, 0, 0, 1}, new float[] {0.5f, 1, 0, 1}, new float[] {0.5f, 0, -1, 1}), hit));

        // A hit returns 1 and writes the point where the ray meets the plane z = -0.75.
        assertEquals(1, Triangle.intersectRayAndTriangle(ray,
                new Triangle(new float[] {-1, -1, -0.75f, 1}, new float[] {1, -1, -0.75f, 1}, new float[] {-1, 1, -0.75f, 1}), hit));
        assertEquals(-0.4f, hit[0], 1e-5f);
        assertEquals(-0.2f, hit[1], 1e-5f);
        assertEquals(-0.75f, hit[2], 1e-5f);
    }
}
