package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.impl.LogORMFactory;
import kd.bos.orm.query.QFilter;

/**
 * 日志ORM的高层API，提供增、删、改、查接口
 */
public interface LogORM {

	/**
	 * 创建一个LogORM实现实例。
	 *
	 * @return LogORM
	 */
	static LogORM create() {
		// The implementation is chosen by LogORMFactory and not fixed here as in
		// InnerLogORM.create, so callers should rely only on this interface.
		return LogORMFactory.create();
	}

	/**
	 * 插入一组数据。
	 *
	 * @param dataObjects 数据对象，不能为空
	 * @return 插入成功的数据的id
	 */
	long[] insert(final List<DynamicObject> dataObjects);

	/**
	 * 更新一组数据。
	 *
	 * @param dataObjects 数据对象，不能为空
	 * @return 更新的数据数量
	 */
	int update(final List<DynamicObject> dataObjects);

	/**
	 * 根据entityName和过滤条件删除数据。
	 *
	 * @param entityName  要删除数据的实体元数据，不能为空
	 * @param qFilters    过滤条件，可以为空
	 * @return 删除的数据数量
	 */
	int delete(String entityName, final QFilter[] qFilters);

	/**
	 * 根据entityName和过滤条件查询数据，返回值为动态对象集合。
	 *
	 * @param entityName  要查询的实体元数据，不能为空
	 * @param selectFields 查询的字段
	 * @param qFilters    过滤条件，可以为空
	 * @param skipRows    跳过的行数，从0开始
	 * @param returnCount    返回的行数
	 * @return 动态对象集合
	 */
	DynamicObjectCollection query(String entityName, String selectFields, final QFilter[] qFilters, int skipRows, int returnCount);

	/**
	 * 根据entityName和过滤条件查询数据，返回可读取的只读数据集对象。
	 *
	 * @param entityName  要查询的实体元数据，不能为空
	 * @param selectFields 查询的字段
	 * @param qFilters    过滤条件，可以为空
	 * @param skipRows    跳过的行数，从0开始
	 * @param returnCount    返回的行数
	 * @return 只读数据集
	 */
	DataSet queryDataSet(String entityName, String selectFields, final QFilter[] qFilters, int skipRows, int returnCount);

	/**
	 * 根据entityName和过滤条件查询数据，返回查询到的总行数。
	 *
	 * @param entityName  要查询的实体元数据，不能为空
	 * @param qFilters    过滤条件，可以为空
	 * @return 查询到的总行数
	 */
	int count(String entityName, final QFilter[] qFilters);
}
