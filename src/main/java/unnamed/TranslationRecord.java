/*
 * Holds one entry of a translation session: recognized text, its translation, the raw byte stream,
 * timing figures, mode and queue index. It also carries flags for question or answer, own speech,
 * first appearance and whether it was played. Every field except recordId is public, so the
 * accessors are optional and do no checks or copies. recordId, data and hisData are boxed Long and
 * may be null.
 */
package unnamed;

public class TranslationRecord {
    /**
     * This is the only non-public field. Read and change it through getRecordId and setRecordId.
     */
    private Long recordId;
    public boolean isFirst;
    /**
     * Boxed so that a record can have no time. getData and getDate both return this same value.
     */
    public Long data;
    public Long hisData;
    public boolean isQues;
    public boolean mySelf;
    public boolean hadPlay;
    public String languages;
    public String remark;
    public String content;
    public String trans;
    /**
     * The constructor and setOriginal store this array by reference, so changes the caller makes
     * to the array show up in the record.
     */
    public byte[] original;
    public float transTime;
    public float recogTime;
    public int modeType;
    /**
     * Holds the queue position given when the stream was added. toString prints it last.
     */
    public int index;

    @Override
    public String toString() {
        // Prints only the byte count of original, not its contents, so original must be non-null
        // or this throws NullPointerException. The remark field is left out. For example, a
        // 3200-byte stream prints as original:3200.
        return "id：" + recordId + " isFrist："+isFirst + " data:" + data + " hisData:" + hisData
                + " isQues:" + isQues + "\n mySelft:" + mySelf + " hadPlay:" + hadPlay + " langues:"
                + languages + " content:" + content + "\n trans:" + trans + " original:" + original.length
                + " transTime:" + transTime + "\n recogTime:" + recogTime + " modeTpye:" + modeType + " index:" + index;
    }

    /**
     * Leaves every field at its default: null references, false flags and zero numbers. Set
     * original before calling toString.
     */
    public TranslationRecord(){

    }

    /**
     *
     * @param recordId 记录id
     * @param isFirst 是否是某一条数据流第一次出现
     * @param data 添加数据时间
     * @param hisData 一段语句数据流第一次出现时间
     * @param isQues 是否是问还是答
     * @param mySelf 是否是自己说的话
     * @param hadPlay 是否播放过
     * @param languages 语言
     * @param remark 备注
     * @param content 语音识别出来的内容
     * @param trans 翻译内容
     * @param original 原生数据流
     * @param transTime 翻译耗时
     * @param recogTime 识别耗时
     * @param modeTpye 当前的模式
     * @param index 数据流添加进队列里面的序号
     */
    public TranslationRecord(Long recordId,boolean isFirst, Long data, Long hisData,boolean isQues,
                             boolean mySelf, boolean hadPlay, String languages, String remark, String content,
                             String trans, byte[] original,float transTime,float recogTime,int modeTpye,int index){
        this.recordId = recordId;
        this.isFirst = isFirst;
        this.data = data;
        this.hisData = hisData;
        this.isQues = isQues;
        this.mySelf = mySelf;
        this.hadPlay = hadPlay;
        this.languages = languages;
        this.remark = remark;
        this.content = content;
        this.trans = trans;
        this.original = original;
        this.transTime = transTime;
        this.recogTime = recogTime;
        // The parameter is spelled modeTpye, but it fills modeType.
        this.modeType = modeTpye;
        this.index = index;
    }

    public Long getData() {
        return data;
    }

    public void setData(Long data) {
        this.data = data;
    }

    /**
     * Returns the same value as getData under a second name. There is no matching setter.
     */
    public Long getDate() {
        return data;
    }

    public boolean getIsQues() {
        return isQues;
    }

    public void setIsQues(boolean isQues) {
        this.isQues = isQues;
    }

    public boolean getMySelf() {
        return mySelf;
    }

    public void setMySelf(boolean mySelf) {
        this.mySelf = mySelf;
    }

    public boolean getHadPlay() {
        return hadPlay;
    }

    public void setHadPlay(boolean hadPlay) {
        this.hadPlay = hadPlay;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public Long getHisData() {
        return hisData;
    }

    public void setHisData(Long hisData) {
        this.hisData = hisData;
    }

    /**
     * Returns the stored array itself, so writing into it changes the record.
     */
    public byte[] getOriginal() {
        return original;
    }

    public void setOriginal(byte[] original) {
        this.original = original;
    }

    public float getTransTime() {
        return transTime;
    }

    public void setTransTime(float transTime) {
        this.transTime = transTime;
    }

    public float getRecogTime() {
        return recogTime;
    }

    public void setRecogTime(float recogTime) {
        this.recogTime = recogTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getModeType() {
        return modeType;
    }

    public void setModeType(int modeType) {
        this.modeType = modeType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
