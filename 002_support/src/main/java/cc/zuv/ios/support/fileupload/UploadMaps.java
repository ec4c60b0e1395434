package cc.zuv.ios.support.fileupload;

/**
 * The Class UploadMaps.
 */
public class UploadMaps {

	/**
	 * State of one chunked upload, as written to and read from the map file by UploadUtility.
	 */
	private String fileHash;
	private long fileSize;
	private int blockNum;
	/**
	 * Parallel arrays of length blockNum; for block n, start and finish are inclusive byte offsets
	 * and current is the next offset to write.
	 */
	private long[] blockStart;
	private long[] blockFinish;
	private long[] blockCurrent;

	/**
	 * Gets the file hash.
	 * 
	 * @return the file hash
	 */
	public String getFileHash() {
		return fileHash;
	}

	/**
	 * Sets the file hash.
	 * 
	 * @param fileHash
	 *            the new file hash
	 */
	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	/**
	 * Gets the file size.
	 * 
	 * @return the file size
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Sets the file size.
	 * 
	 * @param fileSize
	 *            the new file size
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Gets the block num.
	 * 
	 * @return the block num
	 */
	public int getBlockNum() {
		return blockNum;
	}

	/**
	 * Sets the block num.
	 * 
	 * @param blockNum
	 *            the new block num
	 */
	public void setBlockNum(int blockNum) {
		this.blockNum = blockNum;
	}

	/**
	 * Gets the block start.
	 * 
	 * @return the block start
	 */
	public long[] getBlockStart() {
		// Returns the stored array itself, not a copy, so changes by the caller change this
		// object.
		return blockStart;
	}

	/**
	 * Sets the block start.
	 * 
	 * @param blockStart
	 *            the new block start
	 */
	public void setBlockStart(long[] blockStart) {
		// Keeps the caller's array reference; later changes to that array show up here.
		this.blockStart = blockStart;
	}

	/**
	 * Gets the block finish.
	 * 
	 * @return the block finish
	 */
	public long[] getBlockFinish() {
		return blockFinish;
	}

	/**
	 * Sets the block finish.
	 * 
	 * @param blockFinish
	 *            the new block finish
	 */
	public void setBlockFinish(long[] blockFinish) {
		this.blockFinish = blockFinish;
	}

	/**
	 * Gets the block current.
	 * 
	 * @return the block current
	 */
	public long[] getBlockCurrent() {
		return blockCurrent;
	}

	/**
	 * Sets the block current.
	 * 
	 * @param blockCurrent
	 *            the new block current
	 */
	public void setBlockCurrent(long[] blockCurrent) {
		this.blockCurrent = blockCurrent;
	}
}
