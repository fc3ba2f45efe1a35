/*
 * Callback that receives two int values through a single method.
 */
package unnamed;

public interface IntPairCallback {

    void onValuesChanged(int value1, int value2);
}
