/* Part of the stand-in for the absent com.velvora.are runtime: the source side of a ProducerConsumerService. */
package com.velvora.are.dpx.pcm;

public interface Producer {
}
