package co.kr.veldazo.android.epayment.serial;

interface IUnitThreadCallback {
	/** 
	 * @param nRet_ 실행 결과
	 * @param objData_ 실행 결과에 따른 데이터
	 */
	public void onThreadFinishedCallback(int nRet_, Object objData_);
}
