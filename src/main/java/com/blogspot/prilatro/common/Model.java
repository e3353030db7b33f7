package com.blogspot.prilatro.common;

import android.opengl.Matrix;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Loads a model from a big-endian binary stream: component count, model size and scale, then one
 * record per component, then model_size position floats, model_size normal floats and
 * model_size*4/3 color floats. Each component is a slice of these arrays given by index and size.
 */
public class Model
{
    //Triangle position data array
    private float[] position;
    //Triangle normal data array
    private float[] normal;
    //Triangle color data array
    private float[] color;

    //Hold scaling factor for the mesh
    private float scale_fac;

    /**
     OpenGL ES (FloatBuffer)
    */

    //Component Info
    public class Component
    {
        public FloatBuffer gl_position;
        public FloatBuffer gl_normal;
        public FloatBuffer gl_color;

        public int index;
        public int size;

        public float[] ExplodeMVP;

        public String component_name;

        /**
         * Reads one record: two ints, four floats, then a name line. A read error is only printed,
         * so fields not yet read keep their defaults (0 or null).
         */
        public Component(DataInputStream in) {

            try {
                index = in.readInt();
                size = in.readInt();

                ExplodeMVP = new float[4];

                for(int i = 0; i < 4; i++){
                    ExplodeMVP[i] = in.readFloat();
                }

                component_name = in.readLine();
                // readLine also consumes the line end, so with a one-byte terminator every name
                // field takes 64 bytes whatever the name length.
                in.skipBytes(63-component_name.length());

            } catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }

    //Model Information
    public int model_size;

    //Row header
    public int component_count;

    //Components
    public Component[] components;

    //Selectable
    public String hit_component;
    public int hit_size;
    public int hit_offset;

    //Index of component
    public int hit_index;

    //Reads the model from a binary stream
    public Model(InputStream model_file) {
        // Errors are printed, not thrown, so a failed read leaves a model with no components; the
        // checks below throw IOException only to stop loading.
        try {
            //Converts file to a buffered input stream
            BufferedInputStream in_file = new BufferedInputStream(model_file);
            //Read buffered input stream as a data stream
            DataInputStream in_stream = new DataInputStream(in_file);

            //Reads the number of components as the first value
            component_count = in_stream.readInt();

            //Reads the size of the triangle arrays
            model_size = in_stream.readInt();

            //Reads the scale factor of the model
            scale_fac = in_stream.readFloat();

            if (component_count < 0) {
                throw new IOException("Invalid component count: " + component_count);
            }
            //Buffer sizes are computed in bytes as int values (size * 4 * 4)
            if (model_size < 0 || model_size > Integer.MAX_VALUE / 16) {
                throw new IOException("Invalid model size: " + model_size);
            }

            //Set selection defaults
            hit_size = 0;
            hit_offset = 0;
            hit_index = 0;
            hit_component = "";

            components = new Component[component_count];

            for(int i = 0; i < component_count; i++)
            {
                components[i] = new Component(in_stream);
                // Written this way rather than index + size > model_size so the sum cannot
                // overflow int.
                if (components[i].index < 0 || components[i].size < 0
                        || components[i].index > model_size - components[i].size) {
                    throw new IOException("Invalid component range at " + i);
                }
            }

            //Instantiate the triangle array with the appropriate size
            position = new float[model_size];
            normal = new float[model_size];
            //Colors are RGBA: four color values for every three position values
            color = new float[(model_size*4) / 3];

            //Read positions, normals and colors
            long startTime = System.nanoTime();
            Log.d("TIME", "Start time" +  startTime);
            for (int i = 0; i < model_size; i++)
            {
                position[i] = in_stream.readFloat();
            }

            for (int i = 0; i < model_size; i++)
            {
                normal[i] = in_stream.readFloat();
            }

            // Four color floats per three positions, e.g. model_size 9 gives 12; the bound on
            // model_size keeps model_size*4 within int.
            for (int i = 0; i < (model_size*4) / 3; i++)
            {
                color[i] = in_stream.readFloat();
            }

            long endTime = System.nanoTime();
            Log.d("TIME", "End time" +  endTime);

            // Closing the buffered stream also closes the stream passed in.
            in_file.close();
            in_stream.close();

            //Allocate and initialize the model array for OpenGL
            //Position is x,y,z
            for(int i = 0; i < component_count; i++)
            {
                // Float.SIZE/8 is 4 bytes per float; the color buffer gets size*16/3 bytes, e.g.
                // size 9 gives 48 bytes for 12 floats.
                components[i].gl_position = ByteBuffer.allocateDirect(components[i].size * (Float.SIZE/8)).order(ByteOrder.nativeOrder()).asFloatBuffer();
                //Normal is Nx,Ny,Nz
                components[i].gl_normal = ByteBuffer.allocateDirect(components[i].size * (Float.SIZE/8)).order(ByteOrder.nativeOrder()).asFloatBuffer();
                //Color is RGBA
                components[i].gl_color = ByteBuffer.allocateDirect((components[i].size * 4*(Float.SIZE/8)) / 3).order(ByteOrder.nativeOrder()).asFloatBuffer();

                //Write the data to the allocated memory for OpenGL
                components[i].gl_position.put(position,components[i].index,components[i].size);
                components[i].gl_normal.put(normal,components[i].index,components[i].size);
                // The color offset scales by 4/3 like the length, e.g. index 9 starts at color 12.
                components[i].gl_color.put(color,(components[i].index*4) / 3, (components[i].size *4) / 3);

                //Set the buffers to start from beginning
                components[i].gl_position.position(0);
                // put left each buffer's position at its end, so without the rewind OpenGL would
                // read nothing.
                components[i].gl_normal.position(0);
                components[i].gl_color.position(0);
            }
            endTime = System.nanoTime();
            Log.d("TIME", "End time" +  endTime);

        } catch (IOException ex) {
            ex.printStackTrace();
            component_count = 0;
        } finally {
            try {
                model_file.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * CheckSelect reads position and color; once they are null its triangle test throws
     * NullPointerException, which it catches, and returns 0.
     */
    public void releaseMemory() {
        //Release Java memory on device
        //Memory is still active in OpenGL
        position = null;
        normal = null;
        color = null;
    }

    /**
     * Tests pixel (x, y) against every component whose RenderState entry is 0, so RenderState
     * needs component_count entries. Returns twice the number of hit triangles. The hit_ fields
     * change only on a hit.
     */
    public int CheckSelect(int x,int y,int width,int height, boolean IsExploded, float[] mvpMatrix,int[] RenderState)
    { 
    	int valid = 0;
    	float[] P0 = new float[4], P1 = new float[4], P2 = new float[4],
    	        I = new float[3];

        // Holds (component index, distance) pairs, doubling when full.
        float[] hit_rec = new float[4096];
       
        float [] mMVPMatrixExplode = new float [16];
        
    	RayCast ray = new RayCast();

        //Check every component
        try
        {
	        for (int j = 0; j < component_count; j++)
	        {
	        	//Don't check components set for No Render
	        	if(RenderState[j] == 0)
	        	{
			        // copy the mvpMatrix
			        System.arraycopy(mvpMatrix, 0,mMVPMatrixExplode, 0, 16);
			
			       // Are we exploded?
			        if(IsExploded){    
			        	//Translate to explode position
			        	Matrix.translateM(mMVPMatrixExplode, 0, components[j].ExplodeMVP[0], components[j].ExplodeMVP[1], components[j].ExplodeMVP[2]);
			        }
			
			        // Invert and apply the projection matrix transformations.
			        ray.CreateRay(x, y, width, height, mMVPMatrixExplode);	        	
	        	
		        	//Check all Triangles in each component for intersection
		            for (int i = 0; i <= components[j].size - 9; i += 9){
		    	        // Each triangle is nine consecutive floats: three x, y, z vertices.
		    	        P0[0] = position[i+0+components[j].index];
		    	        P0[1] = position[i+1+components[j].index];
		    	        P0[2] = position[i+2+components[j].index];
		    	        // The w entry is set because Triangle logs index 3 of each vertex.
		    	        P0[3] = 1.0f;
		    	
		    	        P1[0] = position[i+3+components[j].index];
		    	        P1[1] = position[i+4+components[j].index];
		    	        P1[2] = position[i+5+components[j].index];
		    	        P1[3] = 1.0f;
		    	
		    	        P2[0] = position[i+6+components[j].index];
		    	        P2[1] = position[i+7+components[j].index];
		    	        P2[2] = position[i+8+components[j].index];
		    	        P2[3] = 1.0f;
		    	        
		    	        // T holds these arrays, not copies, and is only valid until the next
		    	        // iteration overwrites them.
		    	        Triangle T = new Triangle(P0,P1,P2);
		    	        int ret_val = Triangle.intersectRayAndTriangle(ray, T, I);
		    	        if (ret_val == 1){
		    	        	if (valid + 2 > hit_rec.length) {
		    	        		hit_rec = Arrays.copyOf(hit_rec, hit_rec.length * 2);
		    	        	}
		    	        	valid++;
		    	
		    	        	//Store the component index
		    	        	hit_rec[valid - 1] = j;
		    	        	//Store the distance between the eye and the intersection point
		    	        	valid++;
		    	        	// Distance from the ray's near point P0 to the intersection.
		    	        	hit_rec[valid - 1] = (float)Math.sqrt(Math.pow(ray.P0[0]-I[0],2)+Math.pow(ray.P0[1]-I[1],2)+Math.pow(ray.P0[2]-I[2],2));
		    	        }
		            }
	        	}
	        }
        }
        catch (NullPointerException e) {
			// Hits stored before the exception are still used below.
			e.printStackTrace();
		}
    
        //Check for hits
        if (valid > 0){
            //Hits are stored as (component index, distance) pairs;
        	//pick the component of the hit with the greatest distance
        	float last_hit = -1000;
        	// Strict > keeps the earlier pair when distances tie.
        	for (int k=0;k < valid;k+=2){
        	    if (hit_rec[k+1] > last_hit) {
        	    	last_hit = hit_rec[k+1];
        	    	hit_index = (int)hit_rec[k];
        	    }
        	}
  	  	
        	
        	//Set the name
        	hit_component = components[hit_index].component_name;
        	
        	//Highlight the selected component in a copy of the colors
        	float[] color_mod = new float[color.length];
        	System.arraycopy(color, 0, color_mod, 0, color.length);
        	// E.g. index 9 and size 18 give color offset 12 and length 24.
        	hit_offset = components[hit_index].index;
            //Convert index to the RGBA color buffer
            hit_offset = (hit_offset*4)/3;
            hit_size = components[hit_index].size;
            hit_size = (hit_size*4)/3;
            
            for (int i = 0;i < hit_size; i+=4) {
                 color_mod[hit_offset+i+0] = 1.0f;
                 color_mod[hit_offset+i+1] = 0.4f;
                 color_mod[hit_offset+i+2] = 0.0f;
             }
        	
            return valid;
        }
        return valid;
    }
}
