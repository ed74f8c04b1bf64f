package co.kr.veldazo.android.epayment.serial;

interface IStateCallback {

    /**
     * State가 변경되면 호출되는 Callback
     * @param state 변경된 STATE
     * @param value1 int형 데이터
     * @param value2 int형 데이터
     */
    public void onStateChanged(int state, int value1, int value2);
}
