/**
 * Reads two tables of variable-length short rows from a stream. A leading byte is skipped, then
 * the primary table is read using condition argument counts, then the secondary table using
 * operation argument counts. Each table starts with a row count from 0 to 255. Each row starts
 * with an unsigned type byte, and row[0] holds that type followed by argCounts[type] shorts. If
 * argCounts[3] is 2, a row reads as {3, a, b}.
 */
public final class RecordTables {

    public short[][] primaryTable;

    public final void read(DataReader reader, byte[] condArgCounts, byte[] opArgCounts) {
        reader.readByte();
        this.primaryTable = this.readTable(reader, condArgCounts);
        short[][] table;
        table = new short[reader.readByte() & 255][];

        for(int i = 0; i < table.length; ++i) {
            int type;
            int size;
            table[i] = new short[(size = opArgCounts[type = reader.readByte() & 255] + 1)];
            table[i][0] = (short)type;

            for(int j = 1; j < size; ++j) {
                table[i][j] = reader.readShort();
            }
        }
        this.secondaryTable = table;
    }

    private short[][] readTable(DataReader reader, byte[] argCounts) {
        short[][] table;
        table = new short[reader.readByte() & 255][];

        for(int i = 0; i < table.length; ++i) {
            int type;
            int size;
            table[i] = new short[(size = argCounts[type = reader.readByte() & 255] + 1)];
            table[i][0] = (short)type;

            for(int j = 1; j < size; ++j) {
                table[i][j] = reader.readShort();
            }
        }
        return table;
    }

    public short[][] secondaryTable;

}
