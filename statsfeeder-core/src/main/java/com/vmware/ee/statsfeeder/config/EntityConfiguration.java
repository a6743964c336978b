/*
 * Keeps the entities to be collected, keyed by name: the builder sends containers into lists
 * grouped under each container's name and every other entity into a name-to-entity map. Building
 * hands the builder object itself to the configuration, so later add and remove calls act on the
 * same maps.
 */
package com.vmware.ee.statsfeeder.config;

import com.vmware.ee.statsfeeder.ds.Container;
import com.vmware.ee.statsfeeder.ds.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches entities and maintains them as map.
 */
public class EntityConfiguration {

	private CachedEntities cache;
	
	EntityConfiguration(CachedEntities cache) {
		this.cache = cache;
	}
	
	public Map<String, Entity> entities() {
		// The view cannot be changed directly, but it still shows later add and remove calls
		// because it wraps the live map.
		return Collections.unmodifiableMap(cache.sfEntityMap);
	}
	
	public Collection<Container> getContainerEntryList() {
		// Builds a new flat list of every container on each call.
		List<Container> containers = new ArrayList<>();
		for (List<Container> items: cache.sfContainerMap.values()) {
			containers.addAll(items);
		}
		return containers;
	}
	
	public Entity getEntity(String name) {
		return cache.sfEntityMap.get(name);
	}
	
	public void add(String name, Entity sfEntity) {
		cache.sfEntityMap.put(name, sfEntity);
	}
	
	public void remove(String name) {
		cache.sfEntityMap.remove(name);
	}
	
	public String getContainerName(String childName) {
		String retVal = null;		
		// Returns the name of the first container that reports the child, or null when none does.
		for(Entity ce: getContainerEntryList()) {
			if (ce instanceof Container && ((Container) ce).isChildPresent(childName)) {
				retVal = ce.getName();
				break;
			}
		}
		return retVal;
	}
	
	public List<Container> getContainerEntryList(String containerName) {
		// Returns null for an unknown name; otherwise it returns the stored list itself, not a
		// copy.
		return cache.sfContainerMap.get(containerName);
	}
	
	public static EntityConfigurationBuilder builder() {
		return new CachedEntities();
	}
	
	private static class CachedEntities implements EntityConfigurationBuilder {
		Map<String, Entity> sfEntityMap = new ConcurrentHashMap<>();
		Map<String, List<Container>> sfContainerMap =  new ConcurrentHashMap<>();
		
		public void addContainer(Container container) {
			// Containers sharing a name accumulate in one list, whereas plain entities with a
			// repeated name overwrite the earlier one.
			if (sfContainerMap.containsKey(container.getName())) {
				List<Container> list = sfContainerMap.get(container.getName());
				list.add(container);
			} else {
				ArrayList<Container> list = new ArrayList<>();
				list.add(container);
				sfContainerMap.put(container.getName(), list);
			}
		}
		
		public void addEntity(Entity entity) {
			sfEntityMap.put(entity.getName(), entity);
		}

		@Override
		public EntityConfigurationBuilder add(Entity sfEntity) {
			// Containers and plain entities live in separate maps, so a container is never found
			// by getEntity.
			if (sfEntity instanceof Container) 
				addContainer((Container)sfEntity);
			else 
				addEntity(sfEntity);
			return this;
		}

		@Override
		public EntityConfiguration build() {
			return new EntityConfiguration(this);
		}
	}	
	
	public interface EntityConfigurationBuilder {
		EntityConfigurationBuilder add(Entity sfEntity);
		EntityConfiguration build();		
	}
}
