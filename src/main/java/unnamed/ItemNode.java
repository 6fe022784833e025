/*
 * ScriptBlock subtype whose spawn copies itself via copyInto with the given ids, zeroes this
 * node's own cursor, and adds the copy to owner.bucket.
 */
package unnamed;

public final class ItemNode extends ScriptBlock
{
	Timer owner;

	protected ItemNode(Timer owner) 
	{
		super((byte)16, new byte[] 
				{ 48 }, (byte)10);
		super.kind = 3;
		this.owner = owner;
	}
	
	public final ScriptBlock spawn(int[] ids) 
	{
		ItemNode node = new ItemNode(owner);
		copyInto(node, ids);
		cursor = 0;
		node.owner = owner;
		owner.bucket.add(node);
		return node;
	}
}
