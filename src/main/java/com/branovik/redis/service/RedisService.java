/*
 * Declares a cache contract for Serializable values that extends ICache with batch add, batch get,
 * batch removal and single hash-field deletion.
 */
package com.branovik.redis.service;

import com.branovik.base.cache.ICache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface RedisService<T extends Serializable> extends ICache<T> {

	/**
	 * 批量添加缓存
	 *
	 */
	public void batchAdd(Map<String,Map<String,String>> outerMap);
	
	/**
	 * 批量获取缓存
	 */
	public Map<String,String> batchGet(List<String> args,String type);
	
	/**
	 * No key or type is passed, so implementations alone decide what this removes.
	 */
	public void removeAllBatch();
	
	/**
     * 删除map中的某个键值  
     * */
	public void hdel(String key,String field);
}
