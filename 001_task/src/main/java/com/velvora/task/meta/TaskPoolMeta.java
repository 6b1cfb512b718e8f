/*
 * Builds configured TaskPool instances from stored property sets. newTaskPool ties a pool to the
 * owning task and its TaskMeta, resolves each pool property with Task.replaceVar against that
 * owner, and applies the result through ObjectX.setProperties. When producer properties exist, it
 * creates the named producer from a resolved copy and installs it on the pool. The listener sets
 * are stored and exposed, but newTaskPool does not read them.
 */
package com.velvora.task.meta;

import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.DataElementSet;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.element.ListDataElementSet;
import com.velvora.task.Task;
import com.velvora.task.TaskPool;
import com.velvora.task.TaskPoolProducer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskPoolMeta {
	private DataElementSet producerProperties = null;
	private DataElementSet poolProperties = null;
	private List<DataElementSet> threadHandlerListenerMetas = new CopyOnWriteArrayList<DataElementSet>();

	public TaskPool newTaskPool(Task owner, TaskMeta dataMeta) {
		TaskPool pool = new TaskPool(owner);
		pool.setTaskMeta(dataMeta);
		
		// Copies are made on every call, so the stored sets stay unchanged and each pool gets
		// values resolved for its own owner. poolProperties must already be set, because
		// copyPoolProps iterates it directly.
		DataElementSet poolPropCopy = copyPoolProps(poolProperties, owner);
		ObjectX.setProperties(pool, poolPropCopy);
		
		// Without a producer the pool makes its default SequenceProducer. Otherwise className names
		// the producer class to create.
		if(producerProperties == null) return pool;
		// className is read from the unresolved set, so variables inside it are not replaced.
		String producerClass = producerProperties.getString("className");
		try{
			DataElementSet producerPropCopy = copyProducerProps(producerProperties, owner);
			TaskPoolProducer producer = (TaskPoolProducer)ObjectX.createObject(
					producerClass, producerPropCopy);
			pool.setProducer(producer);						
			return pool;
		}catch(Throwable e){
			throw new RuntimeException("initTaskProducer : "+producerClass, e);
		}
    }    
	
	private DataElementSet copyPoolProps(DataElementSet des, Task owner){
    	DataElementSet result = new ListDataElementSet();
    	// The type comes from the element name: queueSize with value "100" becomes an integer
    	// element, and any unlisted name becomes a string.
    	List<String> intTypeFields = Arrays.asList("taskThreadNumber","awaitThreadTermination","queueSize");
		for(DataElement de : des){
			String value =  Task.replaceVar(de.getString(), owner);
			// element type codes: 0 string, 1 integer, 8 boolean
    		byte type = 0;
    		if(intTypeFields.contains(de.getName())){
        		type = 1;
    		}else if("exitOnTaskFailed".equals(de.getName())){
        		type = 8;
    		}
    		DataElement deCopy = new DataElement(de.getName(), type);
    		deCopy.setValue(value);
    		result.putElement(deCopy);
    	}
    	return result;
    }
	
	/**
	 * Unlike copyPoolProps, each copy keeps the type of its source element, and only the value is
	 * resolved.
	 */
	private DataElementSet copyProducerProps(DataElementSet des, Task owner){
    	DataElementSet result = new ListDataElementSet();
		for(DataElement de : des){
			String value =  Task.replaceVar(de.getString(), owner);
    		DataElement deCopy = new DataElement(de.getName(), de.getType());
    		deCopy.setValue(value);
    		result.putElement(deCopy);
    	}
    	return result;
    }
	
	public DataElementSet getProducerProperties() {
		return producerProperties;
	}

	public void setProducerProperties(DataElementSet producerProperties) {
		this.producerProperties = producerProperties;
	}

	public List<DataElementSet> getThreadHandlerListeners() {
		return threadHandlerListenerMetas;
	}

	/**
	 * This replaces rather than appends: the list is cleared first, so passing an empty list
	 * removes all listener sets.
	 */
	public void addThreadHandlerListeners(List<DataElementSet> poolThreadListenerMetas) {
		this.threadHandlerListenerMetas.clear();
		this.threadHandlerListenerMetas.addAll(poolThreadListenerMetas);
	}

	public DataElementSet getPoolProperties() {
		return poolProperties;
	}

	public void setPoolProperties(DataElementSet poolProperties) {
		this.poolProperties = poolProperties;
	}
	
}
