package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Bukkit API's entity: a type, a unique ID and a number.
 */
public class Entity {

	private static final AtomicInteger nextEntityId = new AtomicInteger(1);

	private final EntityType type;
	private final UUID uniqueId;
	private final int entityId = nextEntityId.getAndIncrement();

	public Entity(EntityType type, UUID uniqueId) {
		this.type = type;
		this.uniqueId = uniqueId;
	}

	public EntityType getType() {
		return type;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public int getEntityId() {
		return entityId;
	}
}
