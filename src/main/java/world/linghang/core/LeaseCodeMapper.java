package world.linghang.core;

public final class LeaseCodeMapper implements callbacks.Dispatcher {
    @Override
    public Object dispatch(Object value) {
        // The value must be a String or the cast throws.
        return LinghangLeaseControl.ignoreStage((String) value);
    }
}
