/*
 * Shows falling snow or sleet over a landscape by owning one SnowSheet and feeding it weather data
 * from the landscape context. The sheet is built lazily the first time content becomes visible.
 * After that, update() reads the current precipitation, turns its intensity into a density, and
 * passes density, mode, wind speed and light colour to the sheet. Stage changes re-run update()
 * for full or weather changes, and only reflectLight() for light changes. Play, layout and
 * stage-change handling throw if they run before doContentVisible(true) has created the sheet.
 */
package yo.lib.gl.stage.cover.snow;

import java.util.HashMap;

import yo.lib.gl.stage.CoreTexturesRepo;
import app.weather.thunder.ContextDelta;
import app.weather.thunder.LandscapeContext;
import app.lib.model.weather.core.part.PrecipitationIntensity;
import app.lib.model.weather.core.part.Precipitation;

import kotlin.jvm.internal.Intrinsics;

import app.texture.Texture;
import app.util.Strings;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Log2;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.StagePartBox;

public final class SnowBox extends StagePartBox {
    /**
     * Buffer that the landscape context fills on each reflectLight(); only its first three entries
     * (RGB) are copied into the sheet, so the sheet keeps its own fourth component.
     */
    private final float[] lightColor;
    /**
     * Null until doContentVisible(true) first runs; any path below that reaches a null sheet
     * throws an uninitialized-property exception.
     */
    private SnowSheet sheet;

    public SnowBox(LandscapeContext landscapeContext) {
        super(landscapeContext);
        this.lightColor = ColorUtils.createColorTransform();
    }

    /**
     * The result goes straight to SnowSheet.setWindSpeedMs; a NaN from the context is logged and
     * replaced by 5 so the sheet always gets a finite number.
     */
    private final float findSnowWindSpeed() {
        float value = getLandscapeContext().findWindSpeed();
        if (Float.isNaN(value)) {
            Log2.warning("SnowView.findSnowWindSpeed(), wind speed is unknown.");
            value = 5.0f;
        }
        return value;
    }

    private final void reflectLight() {
        getLandscapeContext().findColorTransform(this.lightColor, 0.0f, "air_snow");
        SnowSheet snowSheet = this.sheet;
        if (snowSheet == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sheet");
            throw null;
        }
        // getColorVector returns the sheet's live array, so these in-place writes take effect on
        // the sheet's next render.
        float[] colorVector = snowSheet.getColorVector();
        float[] light = this.lightColor;
        colorVector[0] = light[0];
        colorVector[1] = light[1];
        colorVector[2] = light[2];
    }

    /**
     * Runs every time content is shown or the weather changes. When the precipitation is neither
     * snow nor sleet, it only hides the sheet and returns, leaving density, mode and wind as they
     * were.
     */
    private final void update() {
        boolean visible;
        Precipitation snow = getLandscapeContext().getWeather().sky.precipitation;
        if (snow.isSnow() || snow.isSleet()) {
            visible = true;
        } else {
            visible = false;
        }
        SnowSheet snowSheet = this.sheet;
        // Fallback key for the densities map and the label used in the NaN warning; it is replaced
        // by the requested key only when that key is found.
        String intensity = "regular";
        if (snowSheet != null) {
            snowSheet.setVisible(visible);
            if (visible) {
                String requested = snow.intensity;
                if (requested == null) {
                    Log2.warning("Snow intensity is missing");
                    requested = intensity;
                }
                // "unknown" is treated like a missing intensity: both fall back to "regular"
                // without a diagnostic error.
                if (Strings.equalsSafe(requested, "unknown")) {
                    requested = intensity;
                }
                HashMap<String, Float> intensityMap = PrecipitationIntensity.densities;
                Float density = intensityMap.get(requested);
                // A key absent from the map is reported and swapped for the "regular" density. For
                // example, "heavy_x" logs an error and uses densities.get("regular").
                if (density == null) {
                    Diagnostics.Companion.error(new IllegalStateException("Unexpected intensity, intensity=" + requested));
                    density = intensityMap.get(intensity);
                } else {
                    intensity = requested;
                }
                // Throws if the map has no "regular" entry either, since the fallback lookup above
                // would then return null.
                Intrinsics.checkNotNull(density);
                float floatValue = density.floatValue();
                // A NaN density in the map is logged and replaced by a mid value of 0.5.
                if (Float.isNaN(floatValue)) {
                    Log2.warning("SnowBox.update(), invalid intensity. intensity = \"" + intensity + '\"');
                    floatValue = 0.5f;
                }
                SnowSheet snowSheet2 = this.sheet;
                if (snowSheet2 != null) {
                    snowSheet2.setDensity(floatValue);
                    SnowSheet snowSheet3 = this.sheet;
                    if (snowSheet3 != null) {
                        snowSheet3.setMode(snow.mode);
                        float findSnowWindSpeed = findSnowWindSpeed();
                        SnowSheet snowSheet4 = this.sheet;
                        if (snowSheet4 != null) {
                            snowSheet4.setWindSpeedMs(findSnowWindSpeed);
                            // Colour is refreshed last, so every visible update also picks up the
                            // current light.
                            reflectLight();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("sheet");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("sheet");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("sheet");
                throw null;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sheet");
        throw null;
    }

    @Override
    protected void doContentPlay(boolean play) {
        SnowSheet snowSheet = this.sheet;
        if (snowSheet != null) {
            snowSheet.setPlay(play);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sheet");
            throw null;
        }
    }

    @Override
    protected void doContentVisible(boolean visible) {
        // Hiding only disables the sheet; SnowSheet.setEnabled invalidates it, which drops its
        // vertex buffers until it is enabled again.
        if (!visible) {
            SnowSheet snowSheet = this.sheet;
            if (snowSheet != null) {
                snowSheet.setEnabled(false);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sheet");
                throw null;
            }
        } else if (this.sheet == null) {
            // First show builds the sheet with this renderer's snowflake texture. It starts hidden
            // so that update() alone decides visibility, copies the box's current visible and play
            // flags, and is added as a child.
            SnowSheet snowSheet2 = new SnowSheet((Texture) CoreTexturesRepo.get(getLandscapeContext().renderer).getSnowflakes().getTexture());
            this.sheet = snowSheet2;
            if (snowSheet2 != null) {
                snowSheet2.setVisible(false);
                SnowSheet snowSheet3 = this.sheet;
                if (snowSheet3 != null) {
                    snowSheet3.setEnabled(isContentVisible());
                    SnowSheet snowSheet4 = this.sheet;
                    if (snowSheet4 != null) {
                        snowSheet4.setPlay(isContentPlay());
                        SnowSheet snowSheet5 = this.sheet;
                        if (snowSheet5 != null) {
                            addChild(snowSheet5);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("sheet");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("sheet");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("sheet");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sheet");
                throw null;
            }
        }
        // Parameters are set by update() before the sheet is enabled, so it comes back with
        // current weather values.
        update();
        SnowSheet snowSheet6 = this.sheet;
        if (snowSheet6 != null) {
            snowSheet6.setEnabled(true);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sheet");
            throw null;
        }
    }

    @Override
    protected void doDispose() {
        // Disposes the sheet only if it exists and is not already disposed, so a box that was
        // never shown can still be disposed.
        DisplayObject displayObject = this.sheet;
        if (displayObject != null) {
            if (displayObject != null) {
                if (!displayObject.isDisposed()) {
                    DisplayObject displayObject2 = this.sheet;
                    if (displayObject2 != null) {
                        displayObject2.dispose();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("sheet");
                        throw null;
                    }
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sheet");
                throw null;
            }
        }
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        SnowSheet snowSheet = this.sheet;
        if (snowSheet != null) {
            // SnowSheet keeps the diagonal of this size. The sheet is then placed at the box
            // centre, so its geometry, which spans -L/2..L/2, covers the box when rotated.
            snowSheet.setSize((int) getWidth(), (int) getHeight());
            SnowSheet snowSheet2 = this.sheet;
            if (snowSheet2 != null) {
                float width = getWidth();
                snowSheet2.setX(width / 2.0f);
                SnowSheet snowSheet3 = this.sheet;
                if (snowSheet3 != null) {
                    snowSheet3.setY(getHeight() / 2.0f);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("sheet");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("sheet");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("sheet");
            throw null;
        }
    }

    @Override
    protected void doStageChange(DeltaEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        ContextDelta contextDelta = (ContextDelta) e.delta;
        // A full or weather delta needs every parameter, a light-only delta needs just the colour,
        // and any other delta is ignored.
        if (contextDelta.all || contextDelta.weather) {
            update();
        } else if (contextDelta.light) {
            reflectLight();
        }
    }
}
