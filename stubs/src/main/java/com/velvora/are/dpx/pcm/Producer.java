/* Part of the stand-in for the absent com.velvora.are runtime: the source side of a ProducerConsumerService. */
package com.velvora.are.dpx.pcm;

public interface Producer {
	/** The next object to hand on, or null at the end. */
	Object produce() throws Exception;
}
