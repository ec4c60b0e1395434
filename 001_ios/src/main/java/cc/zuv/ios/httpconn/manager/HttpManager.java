/*
 * Moves one file over HTTP in either direction, as a single stream, as a resumed partial file, or
 * split into byte-range blocks run in parallel. Settings and the chosen file go into instance
 * fields, and submit dispatches on the down flag to one transfer routine, so url, blocknum and
 * resumable must be set before download, which reads them at once, and download or upload must
 * come before submit. Parallel routines give each block to a pool worker, wait on a CountDownLatch
 * that each worker counts down once, and keep the futures in a shared list that cancel walks.
 * Block downloads fill a work file whose progress lives in a maps file and copy it to the target
 * only once every block is complete.
 */
package cc.zuv.ios.httpconn.manager;

import cc.zuv.ios.Producer;
import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.httpconn.IHttpConn;
import cc.zuv.ios.httpconn.IHttpRes;
import cc.zuv.ios.httpconn.httpco.HttpConn;
import cc.zuv.ios.listener.IFileProgressListener;
import cc.zuv.lang.NumberUtils;
import cc.zuv.lang.StringUtils;
import cc.zuv.utility.CodecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>http Manager</p>
 */
public class HttpManager implements IHttpManager {

	private static final Logger log = LoggerFactory.getLogger(HttpManager.class);

	/**
	 * The threadnum overloads pass it to blocknum, so any value above 1 selects the block-parallel
	 * routines.
	 */
	public static HttpManager conn(String url) {
		HttpManager man = new HttpManager();
		man.url(url);
		return man;
	}

	public static HttpManager conn(URL url) {
		HttpManager man = new HttpManager();
		man.url(url);
		return man;
	}

	public static HttpManager conn(String url, int threadnum) {
		HttpManager man = new HttpManager();
		man.url(url);
		man.blocknum(threadnum);
		return man;
	}

	public static HttpManager conn(URL url, int threadnum) {
		HttpManager man = new HttpManager();
		man.url(url);
		man.blocknum(threadnum);
		return man;
	}

	private HttpManager() {
	}

	private URL url;
	/**
	 * Stays 1 unless blocknum is called, which keeps submit on the single-stream paths.
	 */
	private int blocknum = MIN_BLOCK_NUM;
	protected boolean resumable = false;

	private static final int MIN_BLOCK_NUM = 1;

	/**
	 * Side-file suffixes are appended to the target's absolute path, e.g. /tmp/a.zip gives
	 * /tmp/a.zip.dw and /tmp/a.zip.dm.
	 */
	private static final String WORK_EXT_DL = ".dw";
	private static final String WORK_EXT_UL = ".uw";

	private static final String MAPS_EXT_DL = ".dm";
	private static final String MAPS_EXT_UL = ".um";

	private File file, work, maps;
	private boolean down;
	private String name, hash;
	private long size, date;
	/**
	 * Iterators of this list see a snapshot, so cancel can walk it while submit is still adding
	 * futures.
	 */
	private List<Future<Boolean>> futures = new CopyOnWriteArrayList<Future<Boolean>>();

	@Override
	public IHttpManager url(String url) {
		if (url == null) {
			throw new HttpClientException("url must not be null");
		}
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new HttpClientException("url not malfored", e);
		}
		return this;
	}

	@Override
	public IHttpManager url(URL url) {
		if (url == null) {
			throw new HttpClientException("url must not be null");
		}
		this.url = url;
		return this;
	}

	@Override
	public IHttpManager blocknum(int blocknum) {
		// Zero and negatives are rejected so the thread pool size and latch count are never below
		// 1.
		if (blocknum <= 0) {
			throw new HttpClientException("blocknum must not be greater than 0");
		}
		this.blocknum = blocknum;
		return this;
	}

	@Override
	public IHttpManager resumable(boolean resumable) {
		this.resumable = resumable;
		return this;
	}

	@Override
	public IHttpManager upload(File file) {
		if (file == null || !file.exists() || file.isDirectory()) {
			throw new HttpClientException("file must not be null or file should not a fold");
		}
		this.file = file;
		this.down = false;
		this.name = this.file.getName();
		this.size = this.file.length();
		this.date = this.file.lastModified();
		// The hash covers the whole file and is sent both in the initial PUT and with every block
		// post.
		this.hash = CodecUtils.sha1(this.file);
		this.work = new File(this.file.getAbsolutePath() + WORK_EXT_UL);
		this.maps = new File(this.file.getAbsolutePath() + MAPS_EXT_UL);
		return this;
	}

	@Override
	public IHttpManager download(File file) {
		if (file == null || (file.isDirectory() && !file.exists())) {
			throw new HttpClientException("file must not be null or file should a exists fold");
		}
		String name = StringUtils.getUrlFileName(url.toString());
		long size = 0;
		// Only block or resume mode needs the length, so only those modes make this header
		// request; otherwise size stays 0.
		if (blocknum > MIN_BLOCK_NUM || resumable) {
			IHttpRes res = HttpConn.conn(url).followRedirects(true).ssl(true).exec(IHttpConn.Method.MGET);
			if (!res.success() || res.content_length() <= 0) {
				throw new HttpClientException("url get header failure");
			}
			size = res.content_length();
			name = StringUtils.Empty(res.content_disfilename(), name);
		}
		// Strips any directory part from a URL or header name before it is joined to a folder.
		name = file_name(name);
		// Canonical paths catch names that still leave the folder; for the name "..", the target's
		// parent is the folder's own parent and the download is refused.
		if (file.isDirectory()) {
			File target = new File(file.getAbsolutePath() + "/" + name);
			try {
				File parent = target.getCanonicalFile().getParentFile();
				if (parent == null || !parent.equals(file.getCanonicalFile())) {
					throw new HttpClientException("file name must stay inside the fold");
				}
			} catch (IOException e) {
				throw new HttpClientException("file name resolve failure", e);
			}
		}
		// A path that is not an existing directory is used as the target itself.
		this.file = file.isDirectory() ? new File(file.getAbsolutePath() + "/" + name) : file;
		this.down = true;
		this.name = name;
		this.size = size;
		this.work = new File(this.file.getAbsolutePath() + WORK_EXT_DL);
		this.maps = new File(this.file.getAbsolutePath() + MAPS_EXT_DL);
		return this;
	}

	private static String file_name(String name) {
		if (name == null) {
			return null;
		}
		// Either separator counts, e.g. "a/b\c.txt" has '/' at 1 and '\' at 3, so the result is
		// "c.txt".
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return index >= 0 ? name.substring(index + 1) : name;
	}

	@Override
	public boolean submit() {
		return down ? submit_dl() : submit_ul();
	}

	/**
	 * cancel(true) interrupts running workers; the result is true only if every future cancelled,
	 * so after all blocks finish it returns false, and with no futures it returns true.
	 */
	@Override
	public boolean cancel() {
		boolean cancel = true;
		for (Future<Boolean> future : futures()) {
			cancel &= future.cancel(true);
		}
		return cancel;
	}

	@Override
	public List<Future<Boolean>> futures() {
		return futures;
	}

	private boolean submit_dl() {
		// Block mode wins over resumable when both are set.
		if (blocknum > MIN_BLOCK_NUM) {
			return submit_dl_blockable(url, file, work, maps, blocknum);
		}
		if (resumable) {
			return submit_dl_resumable(url, file, new Listener());
		}
		return submit_dl_constant(url, file, new Listener());
	}

	private boolean submit_dl_blockable(URL url, File file, File work, File maps, int blocknum) {
		// A false result here means nothing was needed, so callers cannot tell it apart from a
		// failure by the return value alone.
		if (file.exists() && file.length() == size) {
			log.info("file has downloaded successful");
			return false;
		}
		boolean work_done = false;
		// A work file of the wrong length is rebuilt at the expected size; one of the right length
		// is kept and its blocks may be reused.
		if (work.exists() && size != work.length()) {
			Resourcer.delete(work);
			Producer.workfile_init(work, size);
		} else if (!work.exists()) {
			Producer.workfile_init(work, size);
		} else {
			work_done = true;
		}
		// the maps file keeps each block's range and reached position. It is read only for a kept
		// work file: a new work file or a new maps file has no finished block.
		boolean maps_done = false;
		long[] beginpos = new long[blocknum], finishpos = new long[blocknum], reachpos = new long[blocknum];
		if (work_done && maps.exists()) {
			boolean read = Producer.mapsfile_read(maps, size, blocknum, beginpos, finishpos, reachpos);
			if (read) {
				maps_done = true;
				// Complete only when every block's reached position equals its finish position.
				for (int i = 0; i < blocknum; i++) {
					if (finishpos[i] != reachpos[i]) {
						maps_done = false;
						break;
					}
				}
			} else {
				Resourcer.delete(maps);
				Producer.mapsfile_write(maps, size, blocknum, beginpos, finishpos, reachpos);
			}
		} else {
			Producer.mapsfile_write(maps, size, blocknum, beginpos, finishpos, reachpos);
		}
		// Both files are done, so the result is copied out and the side files removed without any
		// request.
		if (work_done && maps_done) {
			log.info("file has downloaded successful");
			Resourcer.copy_file_to_file(work, file);
			Resourcer.delete(work);
			Resourcer.delete(maps);
			return false;
		}
		// One thread per block, so every block downloads at once.
		ExecutorService executorService = Executors.newFixedThreadPool(blocknum);
		CountDownLatch latch = new CountDownLatch(blocknum);
		for (int blockid = 0; blockid < blocknum; blockid++) {
			HttpManDownloader worker = new HttpManDownloader(url, work, maps, blockid, beginpos[blockid], finishpos[blockid], reachpos[blockid], new Listener(blockid), latch);
			futures.add(executorService.submit(worker));
		}
		try {
			// On interrupt the flag is restored and the routine goes on to check the maps file
			// instead of waiting further.
			latch.await();
		} catch (InterruptedException e) {
			log.error("中断错误", e);
			Thread.currentThread().interrupt();
		}
		// shutdown lets running workers finish; it does not stop them.
		executorService.shutdown();

		// A block that failed or is still running leaves the work and maps files for a resume.
		if (!Producer.mapsfile_read(maps, size, blocknum, beginpos, finishpos, reachpos) || !Arrays.equals(finishpos, reachpos)) {
			return false;
		}
		Resourcer.copy_file_to_file(work, file);
		Resourcer.delete(work);
		Resourcer.delete(maps);

		return true;
	}

	private boolean submit_dl_resumable(URL url, File file, Listener listener) {
		long filesize = 0;
		if (file.exists() && file.length() == size) {
			log.info("file has downloaded successful");
			return false;
		}
		// A longer local file cannot be a prefix, so it is dropped and fetched whole. With size
		// 1000 and 400 bytes on disk, the request asks from byte 400 on and 600 bytes are
		// expected.
		if (file.exists() && file.length() > size) {
			Resourcer.delete(file);
		} else if (file.exists() && file.length() < size) {
			filesize = file.length();
		}
		IHttpRes res = HttpConn.conn(url).range(filesize, -1).followRedirects(true).ssl(true).get();
		res.file(file, listener, filesize, size - filesize);
		return res.success();
	}

	private boolean submit_dl_constant(URL url, File file, Listener listener) {
		if (file.exists() && file.length() == size) {
			log.info("file has downloaded successful");
			return false;
		}
		// Without blocks or resume, size is 0, so any non-empty existing file is deleted and
		// fetched again.
		if (file.exists() && file.length() != size) {
			Resourcer.delete(file);
		}
		IHttpRes res = HttpConn.conn(url).followRedirects(true).ssl(true).get();
		res.file(file, listener);
		return res.success();
	}

	private boolean submit_ul() {

		// Plain single-stream upload has no routine here; it returns false without sending
		// anything.
		if (blocknum <= MIN_BLOCK_NUM && !resumable) {
			return false;
		}

		// The PUT announces name, hash, block count, size and timestamp before any block is
		// posted.
		IHttpRes initres = HttpConn.conn(url)
			.data("filename", name)
			.data("verhash", hash)
			.data("blocknum", blocknum)
			.data("filesize", size)
			.data("filestamp", date)
			.followRedirects(true)
			.ssl(true)
			.debug(true)
			.put();
		if (!initres.success()) {
			log.info("file upload initial failure");
			return false;
		}

		ExecutorService executorService = Executors.newFixedThreadPool(blocknum);
		CountDownLatch latch = new CountDownLatch(blocknum);
		for (int blockid = 0; blockid < blocknum; blockid++) {
			// The last block takes the remainder: size 10 with 3 blocks gives blocksize 3 and
			// ranges 0-2, 3-5 and 6-9.
			long blocksize = size / blocknum;
			long startpos = blockid * blocksize;
			long finishpos = ((blockid == (blocknum - 1)) ? (size - 1) : (((blockid + 1) * blocksize) - 1));
			HttpManUploader worker = new HttpManUploader(url, file, hash, blockid, startpos, finishpos, latch);
			futures.add(executorService.submit(worker));
		}
		// true only when every block post succeeded
		boolean result = true;
		try {
			latch.await();
			for (Future<Boolean> future : futures) {
				// get rethrows a worker's exception as ExecutionException, which the catch below
				// turns into false.
				result &= future.get();
			}
		} catch (InterruptedException e) {
			log.error("中断错误", e);
			Thread.currentThread().interrupt();
			result = false;
		} catch (ExecutionException | CancellationException e) {
			result = false;
		}
		executorService.shutdown();

		return result;
	}

	/**
	 * Logs one block's progress; the no-argument form reports block 0.
	 */
	public class Listener implements IFileProgressListener {

		private int workid;
		private long length;

		public Listener() {
		}

		public Listener(int workid) {
			this.workid = workid;
		}

		@Override
		public void start(long length) {
			log.info("FILE-START-{} : {}", workid, length);
			this.length = length;
		}

		@Override
		public void finish() {
			log.info("FILE-FINISH-{}", workid);
		}

		@Override
		public void progress(long progress) {
			// The length from start is the denominator for the logged percentage.
			String percent = NumberUtils.accuracy(progress, length, 2);
			log.info("FILE-PROGRESS-{} : {} ({})", workid, percent, progress);
		}

		@Override
		public void error(String message, Throwable throwable) {
			log.info("FILE-ERROR-{}", workid);
		}

	}

	/**
	 * Posts one inclusive byte range of the file with the shared hash and its block id.
	 */
	public class HttpManUploader implements Callable<Boolean> {

		private URL url;
		private File file;
		private String hash;
		private int workid;
		private long startpos, finishpos;

		private CountDownLatch latch;

		public HttpManUploader(URL url, File file, String hash, int workid, long startpos, long finishpos, CountDownLatch latch) {
			this.url = url;
			this.file = file;
			this.hash = hash;
			this.workid = workid;
			this.startpos = startpos;
			this.finishpos = finishpos;
			this.latch = latch;
		}

		@Override
		public Boolean call() throws Exception {
			boolean result = false;
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				IHttpRes res = HttpConn.conn(url)
					.data("verhash", hash)
					.data("blockid", workid)
					.data("startpos", startpos)
					.data("finishpos", finishpos)
					.data("file", file.getName(), is, startpos, (finishpos - startpos) + 1)
					.followRedirects(true)
					.ssl(true)
					.debug(true)
					.post();
				result = res.success();
			} catch (IOException e) {
				// Only IOException becomes false here; other exceptions reach the future and make
				// get throw.
				log.error("上传失败", e);
			} finally {
				Resourcer.closeQuietly(is);
				// Counts down however the post ended, an error status that threw included.
				if (latch != null) {
					latch.countDown();
				}
			}
			log.info("workid {}, result {}", workid, result);
			return result;
		}

	}

	/**
	 * Fetches one block's byte range into the work file and reports whether the server answered
	 * with a full or partial content status.
	 */
	public class HttpManDownloader implements Callable<Boolean> {

		private URL url;
		private File workfile, mapsfile;
		private int workid;
		private long beginpos, finishpos, reachpos;

		private IFileProgressListener listener;

		private CountDownLatch latch;

		public HttpManDownloader(URL url, File workfile, File mapsfile, int workid, long beginpos, long finishpos, long reachpos, IFileProgressListener listener, CountDownLatch latch) {
			this.url = url;
			this.workfile = workfile;
			this.mapsfile = mapsfile;
			this.workid = workid;
			this.beginpos = beginpos;
			this.finishpos = finishpos;
			this.reachpos = reachpos;
			this.listener = listener;
			this.latch = latch;
		}

		@Override
		public Boolean call() throws Exception {
			boolean result = true;
			try {
				// A block whose reached position equals its finish position is already done, so it
				// sends no request and counts as success.
				if (finishpos != reachpos) {
					IHttpRes res = HttpConn.conn(url)
						.range(beginpos, finishpos)
						.get();
					// The range is inclusive, hence the +1 in the length.
					res.file(workfile, listener, mapsfile, workid, beginpos, (finishpos - beginpos) + 1);
					// 206 answers a range request; 200 is also accepted.
					result = (res.status() == 200 || res.status() == 206);
				}
			} finally {
				// Counts down also when the request threw, so submit() never waits forever.
				if (latch != null) {
					latch.countDown();
				}
			}
			log.info("workid {}, result {}", workid, result);
			return result;
		}

	}

}
