package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Stand-in for the Bukkit API's block break event: the miner, the block and the experience it drops.
 */
public class BlockBreakEvent extends Event {

	/**
	 * Not cancellable here, unlike Bukkit's.
	 */
	private final Block block;
	private final Player player;
	private int expToDrop;

	public BlockBreakEvent(Block block, Player player, int expToDrop) {
		this.block = block;
		this.player = player;
		this.expToDrop = expToDrop;
	}

	public Player getPlayer() {
		return player;
	}

	public Block getBlock() {
		return block;
	}

	public int getExpToDrop() {
		return expToDrop;
	}

	public void setExpToDrop(int expToDrop) {
		this.expToDrop = expToDrop;
	}
}
