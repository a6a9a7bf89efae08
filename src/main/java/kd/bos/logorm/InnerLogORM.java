/*
 * Internal entry point that saves a list of dynamic objects and returns an array of long ids;
 * create builds a new LogORMElasticImpl on every call.
 */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.impl.LogORMElasticImpl;
import kd.bos.logorm.utils.ApiCallerHint;

@ApiCallerHint(scope = ApiCallerHint.CallerScope.INNER, tips = "The internal interface may be changed or deleted in the future.")
public interface InnerLogORM {

	long[] save(List<DynamicObject> dataObjects);

	static InnerLogORM create() {
		return new LogORMElasticImpl();
	}
}
