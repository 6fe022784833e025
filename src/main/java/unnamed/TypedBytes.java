/*
 * Pooled holder of a byte payload and a flags byte; the no-argument form leaves them null and 0.
 */
package unnamed;

public final class TypedBytes extends PooledObject
{
	byte[] payload;
	byte flags;

	public final byte[] getPayload()
	{
		return payload;
	}
	
	public final byte getFlags()
	{
		return flags;
	}
	
	public TypedBytes()
	{
		super((byte)7);
	}

	public TypedBytes(byte[] payload, byte flags)
	{
		super((byte)7);
		this.payload = payload;
		this.flags = flags;
	}
}
