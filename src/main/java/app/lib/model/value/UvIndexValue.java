package app.lib.model.value;

/**
 * The ultra-violet index reading.
 */
public class UvIndexValue extends NumericValue {
}
