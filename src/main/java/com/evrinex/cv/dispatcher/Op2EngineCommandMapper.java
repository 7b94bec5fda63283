/*
 * Maps an operation to the engine and to the command that run it, using two maps given at
 * construction. AbstractDispatcher obtains this object from Spring as op2EngineMapper.
 */
package com.evrinex.cv.dispatcher;

import com.evrinex.cv.model.Operation;

import java.util.Map;

public class Op2EngineCommandMapper {
	Map<String,String> op2EngineMap;
	Map<String,String> op2CommandMap;
	
	public Op2EngineCommandMapper(Map<String,String> op2EngineMap, Map<String,String> op2CommandMap){
		this.op2EngineMap = op2EngineMap;
		this.op2CommandMap = op2CommandMap;
	}
	
	public String getEngine(Operation op){
		// Keys are enum constant names, so Operation.Revit2DWF looks up "Revit2DWF"; an unmapped
		// operation gives null.
		return op2EngineMap.get(op.name());
	}
	
	public String getCommand(Operation op){
		return op2CommandMap.get(op.name());
	}
}
