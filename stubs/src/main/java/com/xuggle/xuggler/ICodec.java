// Stand-in for the Xuggler video library (not served by any registry): the codec ids the recorder names.
package com.xuggle.xuggler;

public interface ICodec {
	enum ID {
		CODEC_ID_MPEG4, CODEC_ID_H264
	}
}
