/*
 * A stateless one-argument Kotlin function that passes a String to
 * LinghangLeaseControl.ignoreStage.
 */
package world.linghang.core;

public final class LeaseCodeMapper implements kotlin.jvm.functions.Function1 {
    @Override
    public Object invoke(Object value) {
        return LinghangLeaseControl.ignoreStage((String) value);
    }
}
