/*
 * Container that draws a chosen child offscreen into a texture through a framebuffer and shows
 * that texture through an internal sprite. The sprite is always kept last among the children. On
 * stage add, sizing is posted to the renderer and the container subscribes to renderer size
 * changes. resizeTexture creates or resizes the texture and framebuffer at the renderer's size
 * times this object's scale. renderScreenTexture then binds the framebuffer, clears it, renders
 * the child and restores the projection. Removal from the stage unsubscribes and, when configured,
 * detaches the child and disposes.
 */
package app.gfx;

import android.opengl.GLES20;

import app.texture.Texture;

import kotlin.UninitializedPropertyAccessException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Log2;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.gl.TextureManager;
import rs.lib.mp.gl.shader.FrameBuffer;

public final class ScreenTextureSprite extends DisplayContainer {
    /**
     * Null until the first resizeTexture; getRenderTexture throws before then.
     */
    public Texture renderTexture;
    /**
     * Displays renderTexture through a SubTexture attached when the texture is first created.
     */
    private final Sprite textureSprite;
    /**
     * When true, leaving the stage detaches the rendered child and disposes this container.
     */
    private boolean disposeWithStage;
    /**
     * True only while the rendered child is being drawn into the framebuffer.
     */
    private boolean rendering;
    private DisplayObject renderedChild;
    /**
     * ARGB packed in the low 32 bits of the long.
     */
    private long clearColor;
    /**
     * Created by the first resizeTexture and resized by later calls.
     */
    private FrameBuffer renderTarget;

    public ScreenTextureSprite() {
        this.textureSprite = new Sprite(null, false, 2, null);
        this.textureSprite.name = "texture-sprite";
        // super.addChild bypasses the override, which needs the texture sprite already in the list
        // to find its index.
        super.addChild(this.textureSprite);
    }

    public final Texture getRenderTexture() {
        Texture texture = this.renderTexture;
        if (texture != null) {
            return texture;
        }
        throw new UninitializedPropertyAccessException("renderTexture");
    }

    public final void setRenderTexture(Texture texture) {
        this.renderTexture = texture;
    }

    public final Sprite getTextureSprite() {
        return this.textureSprite;
    }

    public final boolean isRendering() {
        return this.rendering;
    }

    public final void setDisposeWithStage(boolean disposeWithStage) {
        this.disposeWithStage = disposeWithStage;
    }

    public final void setClearColor(long clearColor) {
        this.clearColor = clearColor;
    }

    public final void setRenderedChild(DisplayObject displayObject) {
        this.renderedChild = displayObject;
    }

    @Override
    public void addChild(DisplayObject displayObject) {
        // Inserting at the texture sprite's index pushes it one place later, keeping it last: [A,
        // tex] plus B gives [A, B, tex].
        super.addChildAt(displayObject, getChildren().indexOf(this.textureSprite));
    }

    /**
     * The event value is ignored; any size change triggers a full resize.
     */
    public final void onRendererResize(Object value) {
        Log2.log("onRendererResize()");
        resizeTexture();
    }

    @Override
    protected void doDispose() {
        // The field is checked directly because the getter throws when the texture was never
        // created.
        if (this.renderTexture != null) {
            getRenderTexture().dispose();
        }
        FrameBuffer frameBuffer = this.renderTarget;
        if (frameBuffer != null) {
            frameBuffer.dispose();
        }
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        StageRenderer renderer = (StageRenderer) stage.getRenderer();
        // Sizing runs later on the renderer's queue and is skipped if the object has left the
        // stage by then.
        renderer.post(() -> {
            if (getStage() == null) {
                return Unit.INSTANCE;
            }
            resizeTexture();
            return Unit.INSTANCE;
        });
        // bound reference to onRendererResize, equal to any other reference to it on the same instance
        final class ResizeListener extends FunctionReferenceImpl implements Function1 {
            ResizeListener(ScreenTextureSprite owner) {
                super(1, owner, ScreenTextureSprite.class, "onRendererResize", "onRendererResize(Ljava/lang/Object;)V", 0);
            }

            @Override
            public Unit invoke(Object value) {
                ((ScreenTextureSprite) receiver).onRendererResize(value);
                return Unit.INSTANCE;
            }
        }
        // Subscribes to size changes so the texture keeps following the renderer's size.
        renderer.getSizeChangedEvent().add(new ResizeListener(this));
    }

    /**
     * Throws when no stage is attached. Unsubscribing happens before any dispose, and super runs
     * last.
     */
    @Override
    protected void doStageRemoved() {
        Stage stage = getStage();
        if (stage != null) {
            final class ResizeListener extends FunctionReferenceImpl implements Function1 {
                ResizeListener(ScreenTextureSprite owner) {
                    super(1, owner, ScreenTextureSprite.class, "onRendererResize", "onRendererResize(Ljava/lang/Object;)V", 0);
                }

                @Override
                public Unit invoke(Object value) {
                    ((ScreenTextureSprite) receiver).onRendererResize(value);
                    return Unit.INSTANCE;
                }
            }
            StageRenderer stageRenderer = (StageRenderer) stage.getRenderer();
            // A fresh reference is built here; removal works only because it compares equal to the
            // one added in doStageAdded.
            stageRenderer.getSizeChangedEvent().remove(new ResizeListener(this));
            if (this.disposeWithStage && !isDisposed()) {
                if (this.renderedChild != null) {
                    // The rendered child is taken out of this container before dispose runs.
                    detachChild();
                }
                dispose();
            }
            super.doStageRemoved();
            return;
        }
        throw new IllegalStateException("Required value was null.");
    }

    private final void resizeTexture() {
        Stage stage = getStage();
        if (stage != null) {
            StageRenderer renderer = (StageRenderer) stage.getRenderer();
            TextureManager renderController = renderer.getRenderController();
            // Size is the renderer's width and height times this object's scale, truncated. For
            // example, 1080 at scale 0.5 gives 540.
            int width2 = (int) (((float) renderer.getWidth2()) * getScale());
            int height2 = (int) (((float) renderer.getHeight2()) * getScale());
            if (this.renderTexture == null) {
                Texture texture = new Texture(renderController, width2, height2, 4, 28, 0);
                setRenderTexture(texture);
                SubTexture subTexture = new SubTexture(texture);
                this.textureSprite.setSubTexture(subTexture);
            }

            // Also runs right after creation, so a new texture is resized to the size it already
            // has.
            getRenderTexture().resize(width2, height2);
            FrameBuffer frameBuffer = this.renderTarget;
            if (frameBuffer == null) {
                FrameBuffer newFrameBuffer = new FrameBuffer(renderer, width2, height2);
                this.renderTarget = newFrameBuffer;
                if (newFrameBuffer != null) {
                    // A new framebuffer is unbound immediately so it is not left as the active
                    // render target.
                    newFrameBuffer.unbind();
                    return;
                }
                return;
            }
            if (frameBuffer != null) {
                frameBuffer.resize(width2, height2);
                return;
            }
            return;

        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * Removes the child only if this container is still its parent. The reference is cleared
     * either way.
     */
    public final void detachChild() {
        DisplayObject displayObject = this.renderedChild;
        if (displayObject != null) {
            if (Intrinsics.areEqual(displayObject.parent, this)) {
                super.removeChild(displayObject);
            }
            this.renderedChild = null;
        }
    }

    /**
     * Requires a rendered child and a framebuffer from an earlier resizeTexture, and throws
     * otherwise.
     */
    public final void renderScreenTexture(StageRenderer renderer) {
        DisplayObject displayObject = this.renderedChild;
        if (displayObject == null) {
            throw new IllegalStateException("Required value was null.");
        }
        FrameBuffer frameBuffer = this.renderTarget;
        if (frameBuffer != null) {
            frameBuffer.bind(false);
            // The texture is attached to slot 0 on every call, so a texture replaced by resizing
            // is picked up.
            frameBuffer.attachTexture(0, getRenderTexture(), true);
            frameBuffer.checkStatus("ScreenTextureObject.render()");
            long color = this.clearColor;
            // Unpacks the ARGB long: bits 16–23 red, 8–15 green, 0–7 blue, 24–31 alpha. 0x80000000
            // gives black at alpha ≈ 0.5.
            GLES20.glClearColor(((float) ((color >> 16) & 255)) / 255.0f, ((float) ((color >> 8) & 255)) / 255.0f, ((float) (color & 255)) / 255.0f, ((float) ((color >> 24) & 255)) / 255.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The projection is saved before rendering the child and restored afterwards, since
            // that render can replace it.
            float[] projectionMatrix = renderer.getProjectionMatrix();
            this.rendering = true;
            renderer.pause();
            renderer.render(displayObject);
            renderer.resume();
            this.rendering = false;
            renderer.setProjectionMatrix(projectionMatrix);
            frameBuffer.unbind();

        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }
}
