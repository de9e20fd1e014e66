/*
 * Compiles one GLSL program per ProgramType and draws textured triangle strips with it. All types
 * share one vertex shader that applies uMVPMatrix to positions and uTexMatrix to texture
 * coordinates. TEXTURE_2D samples an ordinary sampler2D, while the others sample the camera's
 * external texture and differ only in how they colour it. The constructor builds the program and
 * looks up its locations; draw binds everything, issues one glDrawArrays and unbinds again.
 * setLevelParam and setTexSize only store values, which reach SHARPEN's uniforms on the next draw.
 */
package com.solvevia.mysohalivestreamsdk.encoder.gles;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A GL shader program that draws a texture: the camera's external texture, with or without a
 * colour effect, or a plain 2D texture with alpha (the watermark). Must be built, used and
 * released on a thread with a current GL context.
 */
public class Texture2dProgram {

    private static final String TAG = Texture2dProgram.class.getSimpleName();

    public enum ProgramType {
        /** The camera frame as it is. */
        ORIGIN,
        /** A 2D texture with alpha, for the watermark. */
        TEXTURE_2D,
        /**
         * Replaces the colour with its luma, a weighted sum of r, g and b, in all three channels;
         * alpha is kept.
         */
        GRAYSCALE,
        /**
         * Mixes r, g and b through a fixed colour matrix, clamping each channel to 0..1.
         */
        SEPIA,
        /**
         * Each colour channel becomes 1 minus itself; alpha is kept.
         */
        INVERT,
        /** Sharpens with a strength set by setLevelParam, sampling the neighbouring texels. */
        SHARPEN
    }

    /**
     * The effects offered to the user, the plain camera frame first.
     */
    public static final List<ProgramType> EFFECTS = Collections.unmodifiableList(Arrays.asList(
            ProgramType.ORIGIN,
            ProgramType.GRAYSCALE,
            ProgramType.SEPIA,
            ProgramType.INVERT,
            ProgramType.SHARPEN));

    /**
     * Shared by every type; the texture coordinate is a vec4 so the 4x4 texMatrix can transform
     * it, and only its xy reach the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    /**
     * The external-image extension and samplerExternalOES let these shaders read the camera's
     * SurfaceTexture; FRAGMENT_2D leaves them out, which is why TEXTURE_2D binds GL_TEXTURE_2D
     * instead.
     */
    private static final String EXT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n";

    private static final String FRAGMENT_ORIGIN = EXT_HEADER
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final String FRAGMENT_2D =
            "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    /**
     * For example, pure red (1,0,0) becomes 0.299 in every channel.
     */
    private static final String FRAGMENT_GRAYSCALE = EXT_HEADER
            + "void main() {\n"
            + "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
            + "    float y = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    gl_FragColor = vec4(y, y, y, c.a);\n"
            + "}\n";

    /**
     * The sums can exceed 1, so each is clamped: white (1,1,1) gives 1.351, 1.203 and 0.937, which
     * become (1, 1, 0.937).
     */
    private static final String FRAGMENT_SEPIA = EXT_HEADER
            + "void main() {\n"
            + "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
            + "    gl_FragColor = vec4(\n"
            + "        clamp(dot(c.rgb, vec3(0.393, 0.769, 0.189)), 0.0, 1.0),\n"
            + "        clamp(dot(c.rgb, vec3(0.349, 0.686, 0.168)), 0.0, 1.0),\n"
            + "        clamp(dot(c.rgb, vec3(0.272, 0.534, 0.131)), 0.0, 1.0),\n"
            + "        c.a);\n"
            + "}\n";

    private static final String FRAGMENT_INVERT = EXT_HEADER
            + "void main() {\n"
            + "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
            + "    gl_FragColor = vec4(1.0 - c.rgb, c.a);\n"
            + "}\n";

    // At level 1 this is the 3x3 kernel [0 -1 0; -1 5 -1; 0 -1 0]; level 0 leaves the frame as it is.
    private static final String FRAGMENT_SHARPEN = EXT_HEADER
            + "uniform vec2 uTexOffset;\n"
            + "uniform float uLevel;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
            + "    vec3 n = texture2D(sTexture, vTextureCoord + vec2(uTexOffset.x, 0.0)).rgb\n"
            + "           + texture2D(sTexture, vTextureCoord - vec2(uTexOffset.x, 0.0)).rgb\n"
            + "           + texture2D(sTexture, vTextureCoord + vec2(0.0, uTexOffset.y)).rgb\n"
            + "           + texture2D(sTexture, vTextureCoord - vec2(0.0, uTexOffset.y)).rgb;\n"
            + "    vec3 rgb = c.rgb + uLevel * (4.0 * c.rgb - n);\n"
            + "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    private final ProgramType programType;
    private final int textureTarget;
    private int programHandle;
    private final int mvpMatrixLoc;
    private final int texMatrixLoc;
    private final int positionLoc;
    private final int textureCoordLoc;
    /**
     * These stay -1 for every type except SHARPEN, whose draw is the only one that sets them.
     */
    private int texOffsetLoc = -1;
    private int levelLoc = -1;

    /**
     * Stored as a fraction: the default 0.5 is what setLevelParam(50) gives, and SHARPEN then adds
     * half of (4c - neighbours) to each pixel.
     */
    private float level = 0.5f;
    /**
     * Zero until setTexSize runs; at zero the four neighbour samples equal the centre, so 4c - n
     * is 0 and SHARPEN leaves the frame unchanged.
     */
    private float texelWidth;
    private float texelHeight;

    /**
     * Compiles and links the program for the type; throws when GL rejects it.
     */
    public Texture2dProgram(ProgramType programType) {
        this.programType = programType;
        String fragmentShader;
        // Any type without its own case, including ORIGIN, gets the plain external-texture shader.
        switch (programType) {
            case TEXTURE_2D:
                fragmentShader = FRAGMENT_2D;
                break;
            case GRAYSCALE:
                fragmentShader = FRAGMENT_GRAYSCALE;
                break;
            case SEPIA:
                fragmentShader = FRAGMENT_SEPIA;
                break;
            case INVERT:
                fragmentShader = FRAGMENT_INVERT;
                break;
            case SHARPEN:
                fragmentShader = FRAGMENT_SHARPEN;
                break;
            case ORIGIN:
            default:
                fragmentShader = FRAGMENT_ORIGIN;
                break;
        }
        // Only the watermark type binds an ordinary 2D texture; every effect reads the camera's
        // external texture.
        textureTarget = programType == ProgramType.TEXTURE_2D
                ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

        programHandle = createProgram(VERTEX_SHADER, fragmentShader);
        // A name missing from the linked program yields location -1, and GL ignores uniform calls
        // made with -1.
        mvpMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        // Only the SHARPEN shader declares uTexOffset and uLevel.
        if (programType == ProgramType.SHARPEN) {
            texOffsetLoc = GLES20.glGetUniformLocation(programHandle, "uTexOffset");
            levelLoc = GLES20.glGetUniformLocation(programHandle, "uLevel");
        }
        DebugLog.log(TAG, "Created program " + programHandle + " (" + programType + ")");
    }

    /**
     * The strength of the effect that has one, from 0 (none) to 100 (full).
     */
    public void setLevelParam(int level) {
        // An integer percent, e.g. 75 gives 0.75 and 100 gives 1.0.
        this.level = level / 100.0f;
    }

    /**
     * The size in pixels of the texture the program samples, which sets the distance to the
     * neighbouring texels.
     */
    public void setTexSize(int width, int height) {
        // For a 1280x720 frame the offsets are 1/1280 and 1/720 in texture space, one pixel in
        // each direction.
        texelWidth = 1.0f / width;
        texelHeight = 1.0f / height;
    }

    /**
     * Creates a 2D texture with linear filtering, clamped at the edges.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The texture is bound only while its parameters are set, then unbound, so no texture
        // stays bound to the 2D target.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    /**
     * Uploads the bitmap's pixels into the 2D texture. The bitmap's first row lands at t = 0.
     */
    public void setBitmap(Bitmap bitmap, int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Mip level 0 with border 0; the format and size are taken from the bitmap itself.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Draws vertexCount vertices, from firstVertex, as a triangle strip with the texture.
     *
     * @param mvpMatrix       maps the vertex positions to clip space
     * @param coordsPerVertex position components per vertex (2 or 3)
     * @param vertexStride    bytes from one position to the next
     * @param texMatrix       transforms the texture coordinates
     * @param texStride       bytes from one texture coordinate pair to the next
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix,
                     FloatBuffer texBuffer, int textureId, int texStride) {
        // Texture unit 0 is used because sTexture is never assigned, and sampler uniforms default
        // to unit 0.
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        // No transpose, because android.opengl.Matrix produces the column-major layout GL expects.
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        if (programType == ProgramType.SHARPEN) {
            GLES20.glUniform2f(texOffsetLoc, texelWidth, texelHeight);
            GLES20.glUniform1f(levelLoc, level);
        }

        GLES20.glEnableVertexAttribArray(positionLoc);
        // These are client-side arrays, so GL reads vertexBuffer and texBuffer from their current
        // positions; both must sit at their first float.
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        // Texture coordinates are always two floats; GL fills aTextureCoord's z and w with 0 and
        // 1.
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false,
                texStride, texBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);

        // Unbinding leaves no attribute array, texture or program active for the next draw.
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Deletes the GL program.
     */
    public void release() {
        DebugLog.log(TAG, "Deleting program " + programHandle);
        // draw always ends with glUseProgram(0), so the program is not in use when it is deleted
        // here.
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        // A compile failure throws from loadShader before any program is created.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram failed: 0x"
                    + Integer.toHexString(GLES20.glGetError()));
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Attached shaders are freed with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The info log is read before glDeleteProgram discards it, and deleting the program also
        // frees its already flagged shaders.
        if (status[0] != GLES20.GL_TRUE) {
            String info = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            DebugLog.error(TAG, "Could not link program: " + info);
            throw new RuntimeException("Could not link program: " + info);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 (GL_FALSE) means the compile failed; the info log is read before the
        // shader is deleted, then goes into both the log and the exception.
        if (status[0] == 0) {
            String info = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            DebugLog.error(TAG, "Could not compile shader " + type + ": " + info);
            throw new RuntimeException("Could not compile shader " + type + ": " + info);
        }
        return shader;
    }
}
