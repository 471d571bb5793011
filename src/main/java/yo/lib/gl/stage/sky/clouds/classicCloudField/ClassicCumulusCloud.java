/*
 * Wraps a cloud image in a container whose scale follows its pseudo depth through the field, so
 * setting the depth also resizes the cloud. Its drift speed and on-screen size are read back
 * through the same field scale. The shaped cloud reference is only stored here.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Image;
import rs.lib.mp.display.SubTexture;

/**
 * One cumulus cloud of a {@link ClassicCloudField}: its image, scaled by its pseudo depth (far
 * clouds are small and slow), and the shaped cloud shown over it for a while, if any.
 */
public final class ClassicCumulusCloud extends DisplayContainer {
    private final ClassicCloudField field;
    public final Image image;
    private AmelieCloud amelieCloud;

    public ClassicCumulusCloud(ClassicCloudField field, SubTexture texture) {
        this.field = field;
        this.image = new Image(texture);
        addChild(image);
    }

    @Override
    public void setPseudoZ(float pseudoZ) {
        super.setPseudoZ(pseudoZ);
        // The scale comes from the owning field, so a depth change rescales the whole container,
        // image included.
        setScale(field.getScaleForZ(pseudoZ));
    }

    /** Drift on the screen, px/s: the field's speed at this cloud's depth. */
    public float getSpeed() {
        // Example: field speed 20 and a scale of 0.5 at this depth give 10 px/s.
        return field.getSpeed() * field.getScaleForZ(getPseudoZ());
    }

    public float getWidth() {
        // This is the image's own width times the container scale, i.e. its size as seen in the
        // parent.
        return image.getWidth() * getScaleX();
    }

    public float getHeight() {
        return image.getHeight() * getScaleY();
    }

    public AmelieCloud getAmelieCloud() {
        return amelieCloud;
    }

    public void setAmelieCloud(AmelieCloud value) {
        amelieCloud = value;
    }
}
