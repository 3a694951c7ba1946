// Stands in for the original SDK's util.SampleWindow: a fixed-size window of the latest samples,
// handed on to commons-collections4's CircularFifoQueue (the oldest sample drops out when full).
package util;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class SampleWindow<E> extends CircularFifoQueue<E> {
    public SampleWindow(int capacity) {
        super(capacity);
    }
}
