/*
 * Creates and manages one OpenGL ES 2D texture on top of BaseTexture. The constructors fix size,
 * component count and a pixel format. doCreateGLTexture then splits that format into an internal
 * and an upload format, allocates and uploads the texture, and applies filtering and wrapping from
 * the filter bits. It also registers the texture with the TextureManager and adds its byte
 * estimate to the manager's GPU memory total. bind applies deferred mipmap rebuilds, resize
 * reallocates storage in place, and release deletes the GL name and takes its bytes back off that
 * total.
 */
package app.texture;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.mp.Config;
import rs.lib.mp.Log2;
import rs.lib.mp.debug.Profiler;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.BaseTexture;
import rs.lib.mp.gl.GlDebug;
import rs.lib.mp.gl.TextureManager;
import rs.lib.mp.gl.load.LoadTaskBuilder;

/**
 * The class responsible for glBindTexture(), glTexImage2D() operations etc call
 * */
public class Texture extends BaseTexture {
    private EventDispatcher<Event> onReload = new EventDispatcher<Event>();
    private int target = GLES20.GL_TEXTURE_2D;
    /**
     * Before creation holds the requested format, possibly sized such as GL_R16F;
     * doCreateGLTexture turns it into the unsized upload format such as GL_RED.
     */
    private int pixelFormat;
    private int dataType = GLES20.GL_UNSIGNED_BYTE;
    /**
     * 0 until the first creation copies pixelFormat into it; setPixelFormat clears it so the next
     * creation derives it again.
     */
    private int internalFormat;
    /**
     * Set by requestMipmapsGeneration and acted on at the next bind of a mipmapped texture.
     */
    private boolean requireMipmapsGeneration;
    /**
     * Bytes this texture has added to the manager's usedGpuMemory, so release and resize can
     * subtract that amount.
     */
    private int memoryUsed;
    private Buffer data;
    /**
     * -1 uploads data over the whole texture; any other value allocates full height and uploads
     * data into only the first getOriginalHeight rows.
     */
    private int extraHeight = -1;
    private LoadTaskBuilder loadTaskBuilder;
    /** How many times smaller than its source image the texture was decoded (1: full size). */
    private int sampleSize = 1;


    public Texture(TextureManager textureManager, int format) {
        super(textureManager, format);
    }

    /**
     * Unsigned byte texture from a pixel buffer; the component count picks the format, e.g. 2
     * gives GL_RG8, which creation splits into internal GL_RG8 and upload GL_RG. Counts outside
     * 1..4 throw before any GL call.
     */
    public Texture(TextureManager textureManager, int w, int h, int components, final ByteBuffer data, int filter) {
        this(textureManager, filter);
        this.target = GLES20.GL_TEXTURE_2D;
        int format;
        setWidth(w);
        setHeight(h);
        setComponents(components);
        this.dataType = GLES20.GL_UNSIGNED_BYTE;
        this.data = data;
        switch(components) {
            case 1:
                format = GLES30.GL_R8;
                break;
            case 2:
                format = GLES30.GL_RG8;
                break;
            case 3:
                format = GLES20.GL_RGB;
                break;
            case 4:
                format = GLES20.GL_RGBA;
                break;
            default:
                throw new IllegalArgumentException("Wrong components number = " + components);
        }
        this.pixelFormat = format;
        doCreateGLTexture();
    }

    // dataType: 1 selects 16-bit float formats, 2 selects 32-bit float formats, anything else unsigned bytes
    public Texture(TextureManager textureManager, int width, int height, int components, int filter, int dataType) {
        this(textureManager, filter);
        this.target = GLES20.GL_TEXTURE_2D;
        setWidth(width);
        setHeight(height);
        setComponents(components);
        // For 3 components with dataType 2 the format is GL_RGB32F and the upload type GL_FLOAT;
        // no data buffer is set here, so the storage is allocated without content.
        switch(components) {
            case 1:
                this.pixelFormat = dataType == 1 ?
                        GLES30.GL_R16F :
                        dataType == 2 ? GLES30.GL_R32F : GLES30.GL_R8;
                break;
            case 2:
                this.pixelFormat = dataType == 1 ? GLES30.GL_RG16F :
                    dataType == 2 ? GLES30.GL_RG32F : GLES30.GL_RG8;
                break;
            case 3:
                this.pixelFormat = dataType == 1 ? GLES30.GL_RGB16F :
                    dataType == 2 ? GLES30.GL_RGB32F : GLES30.GL_RGB;
                break;
            case 4:
                this.pixelFormat = dataType == 1 ?
                        GLES30.GL_RGBA16F :
                        dataType == 2 ? GLES30.GL_RGBA32F : GLES30.GL_RGBA;
                break;
            default:
                throw new IllegalArgumentException("Wrong components number = " + components);
        }

        this.dataType = (dataType == 1 || dataType == 2) ? GLES20.GL_FLOAT : GLES20.GL_UNSIGNED_BYTE;
            doCreateGLTexture();
    }


    /**
     * Returns at once when the texture is already loaded. Otherwise it settles the format pair,
     * creates and fills the texture, and sets its parameters. It then registers the texture with
     * the manager if not yet registered and adds its memory estimate to the totals. It always
     * returns true.
     */
    private boolean doCreateGLTexture() {
        if (isLoaded()) {
            return true;
        } else {
            // the sized format becomes the internal format, the upload format is its unsized counterpart
            switch(internalFormat = (internalFormat != 0 ? internalFormat : pixelFormat)) {
                case GLES30.GL_R8:
                    pixelFormat = GLES30.GL_RED;
                    break;
                case GLES30.GL_RG8:
                    pixelFormat = GLES30.GL_RG;
                    break;
                case GLES30.GL_RG16F:
                    pixelFormat = GLES30.GL_RG;
                    break;
                case GLES30.GL_RG32F:
                    pixelFormat = GLES30.GL_RG;
                    break;
                case GLES30.GL_R16F:
                case GLES30.GL_R32F:
                    pixelFormat = GLES30.GL_RED;
                    break;
                case GLES30.GL_RGB16F:
                case GLES30.GL_RGB32F:
                    pixelFormat = GLES20.GL_RGB;
                    break;
                case GLES30.GL_RGBA16F:
                case GLES30.GL_RGBA32F:
                    pixelFormat = GLES20.GL_RGBA;
                    break;
                // Unsized formats such as GL_RGB or GL_RGBA serve as both internal and upload
                // format.
                default:
                    break;
            }
            int[] id = new int[]{0};
            GLES20.glGenTextures(1, id, 0);
            setId(id[0]);
            GLES20.glBindTexture(this.target, this.getId());
            // Rows are read tightly packed: a 3-pixel-wide RGB row is 9 bytes, which the default
            // 4-byte alignment would pad to 12.
            GLES20.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
            // With extraHeight set, storage is allocated at full height without data, then only
            // the original-height rows are filled from data and the rows below get no content.
            if (this.extraHeight == -1) {
                GLES20.glTexImage2D(this.target, 0, this.internalFormat, this.getWidth(), this.getHeight(), 0, this.pixelFormat, this.dataType, data);
            } else {
                GLES20.glTexImage2D(this.target, 0, this.internalFormat, this.getWidth(), this.getHeight(), 0, this.pixelFormat, this.dataType, null);
                GLES20.glTexSubImage2D(this.target, 0, 0, 0, this.getWidth(), this.getOriginalHeight(), this.pixelFormat, dataType, data);
            }
            // filter bits: 8 mipmaps, 2 per-mip nearest, 1 nearest, 16 anisotropic, 32 repeat wrap
            if ((this.getFilter() & 8) != 0) {
                if ((this.getFilter() & 2) != 0) {
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
                } else if ((this.getFilter() & 1) != 0) {
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST);
                } else {
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
                }

                // Mipmaps are built right after the upload, so a pending request is cleared;
                // anisotropic filtering is applied only to mipmapped textures, at the renderer's
                // maximum.
                GLES20.glHint(GLES30.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);
                GLES20.glGenerateMipmap(this.target);
                requireMipmapsGeneration = false;
                if ((this.getFilter() & 16) != 0) {
                    float anisotropy = getTextureManager().getRenderer().getMaxAnisotropy();
                    // 34046 is GL_TEXTURE_MAX_ANISOTROPY_EXT
                    GLES20.glTexParameterf(this.target, 34046, anisotropy);
                }
            } else {
                if ((this.getFilter() & 1) != 0) {
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                } else {
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                }
            }
            if ((this.getFilter() & 32) != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            } else {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }

            if (Config.debug) {
                Profiler.mark("Texture.createGLTexture() \"" + this.getName() + "\" " + this.getWidth() + "x" + this.getHeight());
            }

            // Guarded so the manager registers this texture only once across repeated creations.
            if (!this.isRegistered()) {
                this.getTextureManager().register(this);
                this.setRegistered(true);
            }

            // The estimate is added to memoryUsed, which release and resize later subtract from
            // the manager total.
            this.memoryUsed += this.getMemoryConsumptionGPU();
            TextureManager textureManager = this.getTextureManager();
            textureManager.setUsedGpuMemory(textureManager.getUsedGpuMemory() + this.memoryUsed);
            return true;
        }
    }

    /**
     * Estimates bytes as width times height times bytes per texel. Bytes per texel is the
     * component count for byte formats, twice that for 16-bit float, four times for 32-bit float,
     * and 2 for GL_RGB565.
     */
    @Override
    public int getMemoryConsumptionGPU() {
        int components = this.getComponents();
        int gpuMem;
        switch(this.internalFormat) {
            case GLES30.GL_R16F:
            case GLES30.GL_RG16F:
            case GLES30.GL_RGBA16F:
            case GLES30.GL_RGB16F:
                components *= 2;
                break;
            case GLES30.GL_R32F:
            case GLES30.GL_RG32F:
            case GLES30.GL_RGBA32F:
            case GLES30.GL_RGB32F:
                components *= 4;
                break;
            case GLES20.GL_RGB565:
                components = 2;
                break;
            default:
                break;
        }

        gpuMem = this.getWidth() * this.getHeight() * components;
        // With mipmaps each level halves both sides and adds its size: 4x4 RGBA bytes gives 64,
        // then 2x2 adds 16 and 1x1 adds 4, for 84 bytes.
        if ((this.getFilter() & 8) != 0) {
            for (int i = this.getWidth(), j = this.getHeight(); i > 1 || j > 1; gpuMem += i * j * components) {
                i /= 2;
                j /= 2;
            }
        }

        return gpuMem;
    }


    /**
     * Only logs a warning when the GL name is not a texture; nothing is recreated.
     */
    public final void check() {
        if (!GLES20.glIsTexture(this.getId())) {
            Log2.warn("Texture.check() glIsTexture() failed (" + this.getName() + ")");
        }

    }

    /**
     * Binds to texture unit i, e.g. 2 selects GL_TEXTURE2. A mipmap rebuild asked for by
     * requestMipmapsGeneration runs here while the texture is bound, and only if the filter has
     * the mipmap bit.
     */
    public final void bind( int i) {
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + i);
        GLES20.glBindTexture(this.target, this.getId());
        if (this.requireMipmapsGeneration && (this.getFilter() & 8) != 0) {
            GLES20.glGenerateMipmap(this.target);
            this.requireMipmapsGeneration = false;
        }

    }

    /**
     * Leaves unit i active with no texture bound on this target.
     */
    public final void unbind( int i) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
        GLES20.glBindTexture(this.target, 0);
    }


    /**
     * Takes effect on the next bind; without the mipmap filter bit the flag stays set and is never
     * acted on.
     */
    public final void requestMipmapsGeneration() {
        this.requireMipmapsGeneration = true;
    }

    /**
     * Deletes the GL texture, sets the id to -1 and removes this texture's bytes from the manager
     * total; registration with the manager is left in place.
     */
    @Override
    public void release() {
        int[] id = new int[]{this.getId()};
        GLES20.glDeleteTextures(1, id, 0);
        this.setId(-1);
        TextureManager textureManager = this.getTextureManager();
        textureManager.setUsedGpuMemory(textureManager.getUsedGpuMemory() - this.memoryUsed);
        this.memoryUsed = 0;
        if (GlDebug.enabled) {
            Log2.info("Unregister texture, " + this.getWidth() + "x" + this.getHeight() + ", gpumem=" + this.memoryUsed + ", name=" + id[0] + ", renderer.name=" + this.getTextureManager().getRenderer().name);
        }

    }

    /**
     * Drops the load task builder before the base class disposes the rest.
     */
    @Override
    public void dispose() {
        this.loadTaskBuilder = null;
        super.dispose();
    }

    /**
     * For a loaded 2D texture, reallocates storage in place at the new size with no data, so
     * existing content is lost; the same size or another target leaves it untouched. An unloaded
     * texture just takes the size and is created, uploading data if any.
     */
    public final void resize( int width,  int height) {
        if (this.isLoaded()) {
            if (this.getWidth() == width) {
                if (this.getHeight() == height) {
                    return;
                }
            }
            if (this.target != GLES30.GL_TEXTURE_2D) {
                return;
            }

            TextureManager textureManager = this.getTextureManager();
            textureManager.setUsedGpuMemory(textureManager.getUsedGpuMemory() - this.memoryUsed);
            this.memoryUsed = 0;
            this.setWidth(width);
            this.setHeight(height);
            // Each side is clamped separately: with a 4096 limit, 5000x3000 becomes 4096x3000.
            if (Math.max(width, height) > this.getTextureManager().getRenderer().getMaxTextureSize()) {
                Log2.warn("Texture.resize() texture " + this.getName() + " size greater than maximum size (" + width + "x" + height + ")");
                this.setWidth(Math.min(this.getWidth(), this.getTextureManager().getRenderer().getMaxTextureSize()));
                this.setHeight(Math.min(this.getHeight(), this.getTextureManager().getRenderer().getMaxTextureSize()));
            }

            GLES20.glBindTexture(this.target, this.getId());
            GLES20.glTexImage2D(this.target, 0, this.internalFormat, this.getWidth(), this.getHeight(), 0, this.pixelFormat, this.dataType, null);
            if (Config.debug) {
                Profiler.mark("Texture.resize()");
            }

            // Assigned rather than added, since the old amount was already subtracted above.
            this.memoryUsed = this.getMemoryConsumptionGPU();
            textureManager = this.getTextureManager();
            textureManager.setUsedGpuMemory(textureManager.getUsedGpuMemory() + this.memoryUsed);
        } else {
            this.setWidth(width);
            this.setHeight(height);
            this.createGLTexture();
        }

    }



    @Override
    public boolean createGLTexture() {
        return this.doCreateGLTexture();
    }

    protected final int getTarget() {
        return this.target;
    }

    protected final void setTarget( int i) {
        this.target = i;
    }

    protected final int getPixelFormat() {
        return this.pixelFormat;
    }

    /**
     * Clearing internalFormat makes the next creation derive both internal and upload formats from
     * this value.
     */
    protected final void setPixelFormat( int i) {
        this.pixelFormat = i;
        this.internalFormat = 0;
    }

    protected final int getDataType() {
        return this.dataType;
    }

    protected final void setDataType( int i) {
        this.dataType = i;
    }

    protected final Buffer getData() {
        return this.data;
    }

    protected final void setData( Buffer buffer) {
        this.data = buffer;
    }

    public final EventDispatcher<Event> getOnReload() {
        return this.onReload;
    }

    public final void setOnReload( EventDispatcher<Event> eventDispatcher) {
        this.onReload = eventDispatcher;
    }

    protected final int getExtraHeight() {
        return this.extraHeight;
    }

    protected final void setExtraHeight( int i) {
        this.extraHeight = i;
    }

    public final int getSampleSize() {
        return sampleSize;
    }

    public final void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public final LoadTaskBuilder getLoadTaskBuilder() {
        return this.loadTaskBuilder;
    }

    public final void setLoadTaskBuilder(LoadTaskBuilder loadTaskBuilder) {
        this.loadTaskBuilder = loadTaskBuilder;
    }
}
