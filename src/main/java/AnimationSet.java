/**
 * Builds an AnimationSet from a stream. It reads a byte-counted table of condition argument counts
 * and one of operation argument counts, then a byte count of RecordTables, each parsed with both
 * tables. Finally it reads a byte count of shorts, each requested from the Renderer. Any exception
 * is printed, and the set is returned null or partly built. release drops entries.
 */
public final class AnimationSet implements Loadable {

	public RecordTables[] entries;


	public AnimationSet() {
	}


	public final Loadable load(DataReader stream, int size, Loadable previous) {
		AnimationSet set = null;
		
		try {
			byte[] condArgCounts = new byte[stream.readByte() & 0xff];
			stream.readFully(condArgCounts);
			byte[] opArgCounts = new byte[stream.readByte() & 0xff];
			stream.readFully(opArgCounts);
			set = new AnimationSet();
			set.read(stream, condArgCounts, opArgCounts);
			Renderer renderer = Renderer.getInstance();
			int count = stream.readByte() & 0xff;

			for(int i = 0; i < count; ++i) {
				renderer.request(stream.readShort());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return set;
	}

	public final void release() {
		this.entries = null;
	}

	public final void read(DataReader reader, byte[] condArgCounts, byte[] opArgCounts) {
		this.entries = new RecordTables[reader.readByte() & 0xff];

		for(int i = 0; i < this.entries.length; ++i) 
		{
			this.entries[i] = new RecordTables();
			this.entries[i].read(reader, condArgCounts, opArgCounts);
		}
	}
}
