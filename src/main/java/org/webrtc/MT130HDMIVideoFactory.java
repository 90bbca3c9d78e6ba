/*
 * Serves both as a WebRTC video encoder factory and as a source of raw H.264 for subscribed
 * consumers, fed by an external encoder reached over two ZJConnection channels: a signal channel
 * for codec-parameter and keyframe requests, and a media channel whose messages carry encoded
 * frames. Subscribe opens the channels and pushes codec settings, and onConnected resends them
 * once the signal channel comes up. onRevMsg splits media by stream id into a main and a sub
 * stream, caches SPS and PPS, prepends them to IDR frames and fans frames out to each stream's
 * consumers. An image mode replaces live frames with fixed H.264 content until switchBackToCamera,
 * after which frames are held back until a keyframe arrives.
 */
package org.webrtc;

import MtxxxApi.Mtxxx;

import com.zijing.hdmi.IConnectionCallBack;
import com.zijing.hdmi.ZJConnection;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Vector;

public class MT130HDMIVideoFactory implements VideoEncoderFactory,IConnectionCallBack,RawH264Provider{
    private static final String TAG="MT130HDMIVideoFactory";
    private int width;
    private int height;
    private int framerate;
    private int bitrate;
    private int profile;
    /**
     * Keyframe interval sent with the main stream settings; the sub stream uses 5 instead.
     */
    private final int iframeSeconds=20;
    private ZJConnection signalConn, dataConn;
    /**
     * Counts main-stream frames forwarded, used only to throttle the periodic log in onRevMsg.
     */
    private int total_previews;
    private boolean main_stream_opened;
    private boolean sub_stream_opened;
    /**
     * While true, onRevMsg sends image_h264_content in place of every main or sub media message,
     * and openChannels skips pushing normal codec settings.
     */
    private boolean use_image_h264;
    /**
     * Set by switchBackToCamera and cleared by onRevMsg once a frame starting with an SPS arrives;
     * until then main frames are dropped and keyframes requested.
     */
    private  boolean main_need_pause;
    private  boolean sub_need_pause;
    private byte[] image_h264_content;
    /**
     * When true, Unsubscribe leaves the channels connected after the last consumer leaves.
     */
    private  boolean keepConnection;
    /**
     * Cached SPS and PPS bodies per stream (big is main, small is sub), each still carrying the
     * four bytes before its NAL header, so they can be prepended verbatim to IDR frames.
     */
    private byte[] last_sps_big;
    private byte[] last_pps_big;
    private byte[] last_sps_small;
    private byte[] last_pps_small;

    /**
     * Vector keeps each add, remove and get synchronized, since subscription calls and media
     * callbacks may arrive on different threads; loops iterate by index and re-read size on every
     * step.
     */
    private Vector<RawH264Consumer> m_consumers=new Vector<>();   //主码流
    private Vector<RawH264Consumer> s_consumers=new Vector<>();

    private  final VideoEncoderFactory softwareVideoEncoderFactory =new SoftwareVideoEncoderFactory();
    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    /**
     * Length assumed for the serialized msg_base header; sendMsg relies on it matching exactly.
     */
    private final  static  int MSG_HEADER_LENGTH=10;
    private boolean signalReady;

    private  final String serverIP="169.254.1.2";
    private  final int signalPort=1671;
    private  final int mediaPort=1611;
    private  final byte MAIN_STREAM=0;
    private  final byte SUB_STREAM=1;

    public MT130HDMIVideoFactory(int width, int height, int framerate, int bitrate){
        this(width,height,framerate,bitrate,false);
    }

    /**
     * Only creates and initializes the two connections; nothing is connected until openChannels. A
     * non-positive bitrate falls back to 1800, and the profile starts at 100 until createEncoder
     * may lower it.
     */
    public MT130HDMIVideoFactory(int width, int height, int framerate, int bitrate, boolean keepConnection){
        super();
        this.width=width;
        this.height=height;
        this.framerate=framerate;
        this.bitrate=bitrate;
        this.profile=100;
        if(this.bitrate<=0) this.bitrate=1800;

        use_image_h264=false;
        total_previews=0;
        main_need_pause=false;
        sub_need_pause=false;
        this.keepConnection=keepConnection;

        hardwareVideoEncoderFactory= new HardwareVideoEncoderFactory(null, true, true, true);

        signalConn=new ZJConnection(serverIP,signalPort,true);
        signalConn.init();
        dataConn=new ZJConnection(serverIP,mediaPort,false);
        dataConn.init();

        mCid=0;

        last_sps_big=null;
        last_pps_big=null;
        last_sps_small=null;

    }
    @Override
    public void onDisconnect(boolean signalChannel) {
        if (signalChannel){
            Logging.w(TAG,"Signal channel is disconnected!");
            signalReady=false;
        }
        else {
            Logging.w(TAG,"media channel is disconnected!");
            main_stream_opened=false;
        }
    }

    @Override
    public void onConnected(boolean signalChannel) {
        // Codec settings pushed before the signal channel was ready were dropped with a warning,
        // so both streams are resent here on every (re)connect.
        if (signalChannel){
            Logging.w(TAG,"Signal channel is ready!");
            signalReady=true;
            setMainStreamCodecParameters();
            setSubStreamCodecParameters();
        }else {
            Logging.w(TAG,"Media channel is ready!");
            main_stream_opened=true;
        }
    }

    @Override
    public int getWidth(byte stream_id) {
        // Any id other than MAIN_STREAM reports the fixed 320x180 sub-stream size used in
        // setSubStreamCodecParameters.
        if (stream_id==MAIN_STREAM) return width;
        else return  320;
   }

    @Override
    public int getHeight(byte stream_id) {
        if (stream_id==MAIN_STREAM) return height;
        else return 180;
    }

    @Override
    public void change_encoder_bitrate(int bw, byte stream_id) {
        Logging.w(TAG,"change bitrate="+bw+"  stream_id="+stream_id+" bitrate="+signalReady+ " profile="+profile);
        // Maps the requested bandwidth to a resolution tier and clamps it: 12000 gives 1920x1080
        // at 8192, 1500 gives 1280x720 at 1500, 600 gives 960x540 raised to 768, and 512 or less
        // gives 640x360 at 512. Sub-stream requests are ignored.
        if (stream_id==MAIN_STREAM) {
            int w=width;
            int h=height;
            if (bw >= 2000) {
                w = 1920;
                h = 1080;
                if (bw>=10000) bw=8*1024;
            } else if (bw < 1024){
                if (bw>512){
                    w=960;
                    h=540;
                    if (bw<768)  bw=768;
                }else{
                    bw=512;
                    w=640;
                    h=360;
                }
            }else {w = 1280; h = 720; }


            // Width and height always change together, since every tier sets both.
            if (w!=width){
                width=w;
                height=h;
            }
            bitrate=bw;
            setMainStreamCodecParameters();
        }
    }

    private  int mCid;

    /**
     * Each message gets a fresh correlation id, so the first one sent carries cid 1.
     */
    private void sendMsg(int cmdid, byte[] data_bytes){
        mCid+=1;
        Mtxxx.msg_base base = Mtxxx.msg_base.newBuilder()
                .setCmdid(cmdid)
                .setCid(mCid).build();
        byte[] base_bytes=base.toByteArray();
        ByteBuffer sdata=ByteBuffer.allocateDirect(base_bytes.length+data_bytes.length);
        ((Buffer) sdata).rewind();
        sdata.put(base_bytes);
        sdata.put(data_bytes);
        ((Buffer) sdata).rewind();
        // The copy length assumes base_bytes is exactly MSG_HEADER_LENGTH bytes; a longer header
        // would cut off the tail of the payload, and a shorter one would make get underflow and
        // throw.
        byte[] _data = new byte[data_bytes.length+MSG_HEADER_LENGTH];
        sdata.get(_data);
        signalConn.sendMsg(_data);
    }

    private void setMainStreamCodecParameters() {
        Logging.d(TAG,"begin to set main stream codec parameters, width="+width+" height="+height+" ready="+signalReady+ " profile="+profile);
        // Without a ready signal channel the settings are only logged, not queued; onConnected
        // resends them later.
        if (signalReady) {
            Mtxxx.stream_codec_info mStream =
                    Mtxxx.stream_codec_info.newBuilder()
                            .setHeight(height)
                            .setWidth(width)
                            .setBw(bitrate)
                            .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
                            .setFps(framerate)
                            .setProfile(profile)
                            .setStreamId(0x11000003)
                            .setIframeSecs(iframeSeconds)
                            .build();
            sendMsg(17201,mStream.toByteArray());

            // Consumers are told the new size only after the settings are sent, and only when the
            // signal channel is ready.
            for (int i = 0; i < m_consumers.size(); i++) {
                m_consumers.get(i).change_resolution(width, height);
            }
        }else{
            Logging.w(TAG,"Illeage state, signal channel is not ready!");
        }
    }

    private void setSubStreamCodecParameters() {
        Logging.d(TAG,"begin to set sub stream codec parameters, signal ready="+signalReady);
        if (signalReady) {
            Mtxxx.stream_codec_info sStream =
                    Mtxxx.stream_codec_info.newBuilder()
                            .setHeight(180)
                            .setWidth(320)
                            .setBw(150)
                            .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
                            .setFps(20)
                            .setProfile(profile)
                            .setStreamId(0x11000001)
                            .setIframeSecs(5)
                            .build();
            sendMsg(17201,sStream.toByteArray());
        }else{
            Logging.w(TAG,"Illeage state, signal channel is not ready!");
        }
    }

    /**
     * Used for image mode: both streams keep their resolution and bitrate but drop to 5 fps, sub
     * stream first, then main.
     */
    private void decreaseFrameRate(){
        Logging.d(TAG,"begin to decrease framerate for image status, signal ready="+signalReady);
        final  int smallIframeSeconds=5;
        if (signalReady) {
            Mtxxx.stream_codec_info sStream =
                    Mtxxx.stream_codec_info.newBuilder()
                            .setHeight(180)
                            .setWidth(320)
                            .setBw(150)
                            .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
                            .setFps(5)
                            .setProfile(profile)
                            .setStreamId(0x11000001)
                            .setIframeSecs(smallIframeSeconds)
                            .build();
            sendMsg(17201,sStream.toByteArray());
            Mtxxx.stream_codec_info mStream =
                    Mtxxx.stream_codec_info.newBuilder()
                            .setHeight(height)
                            .setWidth(width)
                            .setBw(bitrate)
                            .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
                            .setFps(5)
                            .setProfile(profile)
                            .setStreamId(0x11000003)
                            .setIframeSecs(iframeSeconds)
                            .build();
            sendMsg(17201,mStream.toByteArray());

        }else{
            Logging.w(TAG,"Illeage state, signal channel is not ready!");
        }
    }

    @Override
    public void change_encoder_resolution(int w, int h, byte stream_id) {
        // Only the main stream is resizable; the sub stream stays at 320x180.
        if (stream_id==MAIN_STREAM) {
            width = w;
            height = h;
            setMainStreamCodecParameters();
        }
    }

    @Override
    public VideoEncoder createEncoder(final VideoCodecInfo info) {
        // For SIP sessions, a profile-level-id whose profile_idc byte is not 0x64 (High) switches
        // the shared profile to 66 (Baseline) for all later settings pushes, not just this
        // encoder.
        if (info.issip){
            String bp=info.params.get("profile-level-id");
            if (bp!=null&&!bp.startsWith("64")){
                profile=66;
                Logging.w(TAG,"h264 parameters, force to use base profile...");
            }
        }
        Logging.w(TAG,"h264 parameters, PACKETIZATION_MODE="+info.params.get("packetization-mode")+" profile="+info.params.get("profile-level-id"));
        // has_ssrc selects the encoder: "1000" or "10000" binds a UT12CameraVideoEncoder to the
        // main stream at framerate+10, "1001" to the sub stream at 320x180 and 25 fps, and
        // anything else uses the standard factories.
        if (info.params!=null&&info.params.get("has_ssrc")!=null&&(info.params.get("has_ssrc").equals("1000")||info.params.get("has_ssrc").equals("10000"))){
            final UT12CameraVideoEncoder ut12CameraVideoEncoder =
               new UT12CameraVideoEncoder(info.params, this,MAIN_STREAM,width,height,framerate+10);
            return ut12CameraVideoEncoder;
        }else if (info.params!=null&&info.params.get("has_ssrc")!=null&&info.params.get("has_ssrc").equals("1001")){
            UT12CameraVideoEncoder ut12CameraVideoEncoder =
                    new UT12CameraVideoEncoder(info.params, this,SUB_STREAM,320,180,25);
            return ut12CameraVideoEncoder;
        }else   {
            VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
            final VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
            // With only one factory able to encode this codec, that single encoder is returned, or
            // null if neither can.
            if (hardwareEncoder != null && softwareEncoder != null) {
                // Both hardware and software supported, wrap it in a software fallback
                return new VideoEncoderFallback(
                        softwareEncoder,hardwareEncoder);
            } else {
                return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
            }
        }

    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // A LinkedHashSet drops codecs that both factories report equal while keeping software
        // entries first.
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

        supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

    @Override
    protected void finalize() {
        dispose();
    }

    /**
     * Nulls each connection after closing it, so a second call does nothing; the channel methods
     * below dereference these fields and so belong before dispose. Any exception from close is
     * swallowed.
     */
    public void dispose(){
        try{
            if (dataConn!=null) {
                dataConn.close(this);
                dataConn=null;
            }
            if (signalConn!=null){
                signalConn.close(this);
                signalConn=null;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void requestKeyFrame(boolean big){
        // The flag is not read: the request always goes to the main stream.
        requestKeyFrame(MAIN_STREAM);
    }
    @Override
    public void requestKeyFrame(byte stream_id){

        Logging.w(TAG,"ask keyframe for stream:"+stream_id+" signal ready="+signalReady);
        try{
            // Requests are sent only while the signal channel is ready; an id that is neither main
            // nor sub sends nothing.
            if (stream_id==MAIN_STREAM&&signalReady) {
                Mtxxx.get_keyf_req main_keyf_req=Mtxxx.get_keyf_req.newBuilder()
                        .setCmdid(Mtxxx.mt_cmdid.v_get_keyf_req)
                        .addStreamIds(0x11000003)
                        .build();
                sendMsg(17202,main_keyf_req.toByteArray());
            }
            if (stream_id==SUB_STREAM&&signalReady) {
                Mtxxx.get_keyf_req sub_keyf_req=Mtxxx.get_keyf_req.newBuilder()
                        .setCmdid(Mtxxx.mt_cmdid.v_get_keyf_req)
                        .addStreamIds(0x11000001)
                        .build();
                sendMsg(17202,sub_keyf_req.toByteArray());
            }
        }catch (Exception e){
            Logging.w(TAG,"Somthing is wrong with request keyframe!");
            e.printStackTrace();
        }
    }

    public void openChannels(){

        // Callbacks are registered before connecting so that onConnected and onRevMsg see the
        // first events.
        dataConn.setNotifyCallBack(this);
        signalConn.setNotifyCallBack(this);

        if (!signalConn.ready()) {
            signalConn.connect();
        }

        if (!dataConn.ready()) {
            dataConn.connect();
        }
        // If the signal channel is still connecting these calls only log, and onConnected sends
        // the settings once it is up.
        if (!use_image_h264) {
            setMainStreamCodecParameters();
            setSubStreamCodecParameters();
        }
    }

    public void closeChannels(){
        if (signalConn.ready()){
            signalConn.disconnect();
        }
        if (dataConn.ready()){
            dataConn.disconnect();
        }
    }

    @Override
    public void Subscribe(RawH264Consumer consumer, byte stream_id) {
        // A consumer is added once per stream and told the current resolution at once; a repeated
        // Subscribe skips that but still calls openChannels.
        if (stream_id == MAIN_STREAM) {
            if (!m_consumers.contains(consumer)) {
                m_consumers.add(consumer);
                consumer.change_resolution(width, height);
            }
        }else{
            if (!s_consumers.contains(consumer)) {
                s_consumers.add(consumer);
                consumer.change_resolution(320,180);
            }
        }
        openChannels();

        Logging.w(TAG,"After subscribe"+" streamid:"+stream_id+" large="+m_consumers.size()+" small="+s_consumers.size()+" "+consumer+" "+this);
    }

    @Override
    public void Unsubscribe(RawH264Consumer consumer, byte stream_id) {
        if (stream_id==MAIN_STREAM&&consumer!=null) {
            m_consumers.remove(consumer);
        }
        if (stream_id==SUB_STREAM&&consumer!=null) {
            s_consumers.remove(consumer);
        }

        // Channels close only when both consumer lists are empty and keepConnection is false.
        if (s_consumers.size()==0&&m_consumers.size()==0) {
            if (!keepConnection) {
                closeChannels();
            }
        }
        Logging.w(TAG,"After unsubscribe"+" streamid:"+stream_id+" large="+m_consumers.size()+" small="+s_consumers.size()+" "+consumer+" "+this);
    }

    @Override
    public void switchToUseImage(byte[] h264_content) {
        use_image_h264=true;
        // Clearing the cache means IDR frames pass through without a prepended SPS and PPS until
        // new ones arrive; clearing the small SPS alone is enough, since the sub stream needs
        // both.
        last_sps_big=null;
        last_pps_big=null;
        last_sps_small=null;
        Logging.d(TAG,"switch to  image!");
        image_h264_content=h264_content;
        decreaseFrameRate();

    }

    @Override
    public void switchBackToCamera(){
        // The pause flags are set only if image mode was active and the stream has consumers, so
        // this must run before use_image_h264 is cleared below.
        if (m_consumers.size()>0&&use_image_h264){
                main_need_pause=true;
        }
        if (s_consumers.size()>0&&use_image_h264){
                sub_need_pause=true;
        }
        setMainStreamCodecParameters();
        setSubStreamCodecParameters();
        use_image_h264=false;
        Logging.d(TAG,"switch back to  Camera!");

    }

    /**
     * Reads four bytes as a little-endian int: bytes 03 00 00 11 give 0x11000003. Values of 2^31
     * and above come back negative.
     */
    private int toUnsignedInt32LittleEndian(byte[] data ,int from) {
        return (int)(data[from+3]&0xFF)<<24|(int)(data[from+2]&0xFF)<<16|(int)(data[from+1]&0xFF)<<8|(int)(data[from]&0xFF);
    }

    @Override
    public void onRevMsg(byte[] data, boolean signalChannel) {
        // Only media-channel messages carry frames; signal-channel messages are ignored here. Each
        // media message starts with a 24-byte header whose bytes 8 to 11 hold the stream id.
        if (!signalChannel){
            byte[] _data=null;
            int pslen=data.length;
            if (pslen<24) {
                Logging.w(TAG,"The message is too short!");
                return;
            }
            int chmaic=toUnsignedInt32LittleEndian(data,0);
            int ssid=toUnsignedInt32LittleEndian(data,8);
            // In image mode the incoming frame only paces delivery; each main or sub message
            // triggers one copy of the fixed image content to that stream's consumers.
            if (use_image_h264&&image_h264_content!=null&&image_h264_content.length>MSG_HEADER_LENGTH){
                if (ssid==0x11000003){
                    for (int i=0;i<m_consumers.size();i++)
                        m_consumers.get(i).OnH264Nal(image_h264_content);
                }
                if (ssid==0x11000001){
                    for (int i=0;i<s_consumers.size();i++)
                        s_consumers.get(i).OnH264Nal(image_h264_content);
                }
            }else {
                // First 24 byte is header
                if (ssid==0x11000003||ssid==0x11000001) {
                    // The NAL header sits at body offset 4, after the four prefix bytes, so the
                    // body must be longer than four bytes.
                    if (pslen<=24+4) {
                        Logging.w(TAG,"The message is too short!");
                        return;
                    }
                    byte nal_header=data[24+4];
                    byte bnh=(byte)(nal_header&0x1f);
                    // NAL type 6 (SEI) is dropped.
                    if (bnh==6) return;

                    int body_len=data.length-24;
                    byte[] _tdata;
                    // IDR frames (type 5) get the cached SPS then PPS of their stream prepended,
                    // so a consumer can start decoding from any IDR. Without both cached, the IDR
                    // goes out bare.
                    if(bnh==5){
                        if (ssid==0x11000003&&last_sps_big!=null&&last_pps_big!=null){
                            _tdata=new byte[body_len+last_sps_big.length+last_pps_big.length];
                            System.arraycopy(last_sps_big,0,_tdata,0,last_sps_big.length);
                            System.arraycopy(last_pps_big,0,_tdata,last_sps_big.length,last_pps_big.length);
                            System.arraycopy(data,24,_tdata,last_sps_big.length+last_pps_big.length,body_len);
                        }else if (ssid==0x11000001&&last_sps_small!=null&&last_pps_small!=null){
                            _tdata=new byte[body_len+last_sps_small.length+last_pps_small.length];
                            System.arraycopy(last_sps_small,0,_tdata,0,last_sps_small.length);
                            System.arraycopy(last_pps_small,0,_tdata,last_sps_small.length,last_pps_small.length);
                            System.arraycopy(data,24,_tdata,last_sps_small.length+last_pps_small.length,body_len);
                        }else {  //不符合预期，要调试
                            _tdata=new byte[body_len];
                            System.arraycopy(data,24,_tdata,0,body_len);
                        }
                    }else {
                        _tdata=new byte[body_len];
                        System.arraycopy(data,24,_tdata,0,body_len);
                    }

                    // SPS (type 7) and PPS (type 8) are only cached, never forwarded on their own;
                    // they reach consumers only as the prefix of the next IDR.
                    if (bnh==7){
                        if (ssid==0x11000003){
                            last_sps_big=_tdata;
                        }else{
                            last_sps_small=_tdata;
                        }
                        return;
                    }
                    if (bnh==8){
                        if (ssid==0x11000003){
                            last_pps_big=_tdata;
                        }else{
                            last_pps_small=_tdata;
                        }
                        return;
                    }
                    _data=_tdata;
                }
                // Messages with any other stream id leave _data null and are dropped here.
                if (_data!=null&&_data.length>=5){

                    if (ssid==0x11000003){
                        byte _header=_data[4];
                        // Logs on the 1st, 101st, 201st and so on main-stream frame.
                        if (total_previews++%100==0) Logging.w(TAG,"total previews="+total_previews+" streamId="+ Integer.toHexString(ssid)+" msg len="+pslen+" "+this+" large="+m_consumers.size()+" small="+s_consumers.size());

                        // Because SPS messages return early above, header 7 is seen here only on
                        // an IDR that had the cached SPS prepended; until one arrives, each frame
                        // is dropped and another keyframe requested.
                        if (main_need_pause){
                            int frameLength=framerate;
                            Logging.w(TAG,"need pause framerate="+frameLength+" nal header="+(_header&0x1f));
                            if ((_header&0x1f)!=7){
                                requestKeyFrame(MAIN_STREAM);
                                return;
                            }else{
                                main_need_pause=false;
                            }
                        }

                        for (int i=0;i<m_consumers.size();i++)
                            m_consumers.get(i).OnH264Nal(_data);
                        // Clearing _data is harmless for the sub-stream branch, whose stream id
                        // check cannot also match.
                        _data=null;
                    }

                    if (ssid==0x11000001){
                        byte _header=_data[4];
                        // Same keyframe wait as the main stream, for the sub stream.
                        if (sub_need_pause){
                            if ((_header&0x1f)!=7){
                                requestKeyFrame(SUB_STREAM);
                                return;
                            }else{
                                sub_need_pause=false;
                            }
                        }
                        if (s_consumers.size()>0)

                            for (int i=0;i<s_consumers.size();i++)
                                s_consumers.get(i).OnH264Nal(_data);
                    }
                }
            }
        }
    }

    @Override
    public boolean isH265() {
        // Always H.264; the parsing in onRevMsg assumes H.264 NAL types.
        return false;
    }

    @Override
    public byte[] poll() {
        // Frames reach consumers only as pushes through OnH264Nal in onRevMsg; poll has nothing to
        // return.
        return null;
    }
}
