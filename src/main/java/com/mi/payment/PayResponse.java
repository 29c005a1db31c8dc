/*
 * Parses XML replies from a payment backend and turns them into Handler messages that drive the
 * payment UI. handleSendResult decodes the raw reply through HandlerMessenger.decodeResponse,
 * fills the instance fields via parseSendResult, then picks message codes from its type argument
 * together with static mode fields on PaymentFlowController. handleChargeResult parses the raw
 * reply directly with parseChargeResult and reports only success or failure. The parse and handle
 * methods share state only through the instance fields, so each handle method reads them right
 * after its own parse call.
 */
package com.mi.payment;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mi.ui.PaymentFlowController;
import com.mi.util.HandlerMessenger;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class PayResponse {
	/**
	 * parseOk is cleared only when the parser throws, and retOk and chargeOk come from the nRet
	 * and ChargeStatus tags; all three are reset at the start of each parse.
	 */
	private boolean parseOk = true;
	private boolean retOk = false;
	private boolean chargeOk = false;
    /**
     * Text fields are filled from tags of matching names. Each keeps its previous value (initially
     * empty) when a reply lacks the tag, because the parse methods reset only the three flags.
     */
    private String orderId = "";
    private String sendNumber = "";
    private String sendContent = "";
    private String sendNumber2 = "";
    private String sendContent2 = "";
    private String notice = "";
    private String gameName = "";
    private String resultCode = "";
    private String sequence = "";
    private String resultMsg = "";
    private String woOrderId = "";
    private String qrCode = "";
    private String tradeNo = "";
    private String accessToken = "";
    /**
     * Holds the exception message from the last failed parse and is not cleared by later parses.
     * For types 1 to 3, handleSendResult's failure branch shows it in preference to resultMsg.
     */
    private String errorMessage = "";
	
	/**
	 * Walks the pull-parser events once and acts only on START_TAG. For a recognized tag, nextText
	 * reads the element text and leaves the parser on its END_TAG, so the following next() moves
	 * past it. Unrecognized tags are skipped, but their child elements are still visited.
	 */
	public void parseSendResult(String xmlStr){
		parseOk = true;
		retOk = false;
		chargeOk = false;
        XmlPullParser parser = Xml.newPullParser();  
        try {  
            parser.setInput(new StringReader(xmlStr));  
            int eventType = parser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {  
                switch (eventType) {  
                case XmlPullParser.START_TAG: 
                	// retOk becomes true only when the nRet text is exactly "0"; any other text,
                	// for example "1" or " 0", leaves it false.
                	if(parser.getName().equals("nRet")){
                		String retCodeStr=parser.nextText(); 
                		if(retCodeStr == null) break;
                		if(retCodeStr.equals("0")){
                			retOk = true;
                			break;
                		} else{
                			retOk = false;
                		}
                	} else if(parser.getName().equals("orderid")){
                		orderId=parser.nextText(); 
                		break;
                	} else if(parser.getName().equals("SendNumber")){
                		sendNumber=parser.nextText();
                		break;
                	} else if(parser.getName().equals("SendContent")){
                		sendContent=parser.nextText();
                		break;
                	}else if(parser.getName().equals("SendNumber2")){
                		sendNumber2=parser.nextText();
                		break;
                	}else if(parser.getName().equals("SendContent2")){
                		sendContent2=parser.nextText();
                		break;
                	}else if(parser.getName().equals("Notice")){
                		notice=parser.nextText();
                		break;
                	}else if(parser.getName().equals("gamename")){
                		gameName=parser.nextText();
                		break;
                	}else if(parser.getName().equals("resultCode")){
                		resultCode=parser.nextText(); 
                		break;
                	} else if(parser.getName().equals("Sequence")){
                		sequence=parser.nextText(); 
                		break;
                	} else if(parser.getName().equals("resultMsg")){
                		resultMsg=parser.nextText(); 
                		break;
                	} else if(parser.getName().equals("woorderid")){
                		woOrderId=parser.nextText(); 
                		break;
                	} else if(parser.getName().equals("qrcode")){
                		qrCode=parser.nextText(); 
                		break;
                	} else if(parser.getName().equals("trade_no")){
                		tradeNo=parser.nextText(); 
                		break;
                	} else if(parser.getName().equals("accesstonken")){
                		accessToken=parser.nextText(); 
                		break;
                	} 
                	break;
                default:
                	break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        	// Any parser error marks the whole parse as failed. Fields read before the error keep
        	// their newly parsed values.
        	this.parseOk = false;
        	errorMessage = e.getMessage();
        } 
	}
	
	/**
	 * Uses the same single-pass scan as parseSendResult but reads only nRet and ChargeStatus;
	 * chargeOk becomes true only when ChargeStatus is exactly "0". retOk is recorded, but
	 * handleChargeResult decides on parseOk and chargeOk alone.
	 */
	public void parseChargeResult(String xmlStr){
		parseOk = true;
		retOk = false;
		chargeOk = false;
        XmlPullParser parser = Xml.newPullParser();  
        try {  
            parser.setInput(new StringReader(xmlStr));  
            int eventType = parser.getEventType();  
            while (eventType != XmlPullParser.END_DOCUMENT) {  
                switch (eventType) {  
                case XmlPullParser.START_TAG: 
                	if(parser.getName().equals("nRet")){
                		String retCodeStr=parser.nextText();
                		if(retCodeStr == null) break;
                		if(retCodeStr.equals("0")){
                			retOk = true;
                			break;
                		} else{
                			retOk = false;
                			break;
                		}
                	}
                	if(parser.getName().equals("ChargeStatus")){
                		String chargeStatusStr = parser.nextText();
                		if(chargeStatusStr == null) break;
                		if(chargeStatusStr.equals("0")){
                			chargeOk = true;
                		} else{
                			chargeOk = false;
                		}
                	}
                	break;
                default:
                	break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        	parseOk = false;
        	errorMessage = e.getMessage();
        } 
	}
	
	/**
	 * Does nothing when context is null; otherwise the reply is decoded before parsing, unlike in
	 * handleChargeResult. type selects the request kind. For types 0 and 4, the static
	 * PaymentFlowController.requestType or currentRequestMode picks the sub-branch, so those
	 * statics must be set before this call.
	 */
	public void handleSendResult(Context context,String orgStr,Handler forwardHandler,int type){
		if(context == null) return;
		String resultStr = HandlerMessenger.decodeResponse(orgStr);
		parseSendResult(resultStr);
		// The success path needs both a clean parse and an nRet of "0". Each branch forwards the
		// field its message carries, such as orderId, sequence or resultMsg.
		if(parseOk && retOk){
			switch(type){
			case 0:
				switch(PaymentFlowController.requestType){
				case 0:
					HandlerMessenger.sendMessage(forwardHandler,51,59,orderId);
					break;
				case 1:
					// phoneType 1 forwards the sequence and then starts a verification-code
					// request. Types 2 and 3 instead forward sequence and woOrderId as two
					// separate messages, and any other phoneType sends nothing.
					if(PaymentFlowController.phoneType == 1){
						HandlerMessenger.sendMessage(forwardHandler, 11, 19, sequence);
						PaymentFlowController.requestMobileCode(2, "获取验证码，请等待。。。");
					} else if(PaymentFlowController.phoneType == 2 || PaymentFlowController.phoneType == 3){
						HandlerMessenger.sendMessage(forwardHandler, 11, 19, sequence);
						HandlerMessenger.sendMessage(forwardHandler, 11, 17, woOrderId);
					}
					break;
				case 2:
					HandlerMessenger.sendMessage(forwardHandler,11,18,resultMsg);
					break;
				case 3:
					HandlerMessenger.sendMessage(forwardHandler,11,16,resultMsg);
					break;
				default:
					break;
				}
				break;
			case 1:
				HandlerMessenger.sendMessage(forwardHandler,51,58,sequence);
				break;
			case 2:
				// Types 2, 3 and 4 (mode 0) pack two fields into one query-style string; for
				// example, sequence "S1" and qrCode "Q" give "Sequence=S1&qrcode=Q".
				HandlerMessenger.sendMessage(forwardHandler,51,57,"Sequence="+sequence+"&"+"qrcode="+qrCode);
				break;
			case 3:
				HandlerMessenger.sendMessage(forwardHandler,51,56,"Sequence="+sequence+"&"+"tradeNo="+tradeNo);
				break;
			case 4:
				switch(PaymentFlowController.currentRequestMode){
				case 0:
					HandlerMessenger.sendMessage(forwardHandler,61,68,"Sequence="+sequence+"&"+"accesstonken="+accessToken);
					break;
				case 1:
					HandlerMessenger.sendMessage(forwardHandler, 61, 67, resultMsg);
					break;
				case 2:
					HandlerMessenger.sendMessage(forwardHandler, 11, 16, resultMsg);
					break;
				case 3:
					HandlerMessenger.sendMessage(forwardHandler, 61, 69, resultMsg);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} else{
			switch(type){
			case 0:
				switch(PaymentFlowController.requestType){
				case 0:
					// An empty resultMsg falls back to a fixed prompt string, so blank text is
					// never forwarded.
					if(!resultMsg.equals("") && resultMsg!=null){
    					HandlerMessenger.sendMessage(forwardHandler,0,0,resultMsg);
    				} else {
    					HandlerMessenger.sendMessage(forwardHandler,0,0,"请重新生成订单");
    				}
					break;
				case 1:
				case 2:
					if(!resultMsg.equals("") && resultMsg!=null){
    					// Known resultCodes map to a fixed refusal text sent with what 41. Any
    					// other code forwards resultMsg with 12/1, and the inner break leaves the
    					// switch before the refusal send, so only one message goes out.
    					String refusal = null;
    					if(resultCode.equals("10019") || resultCode.equals("11001")) refusal = "您所使用的计费方式暂未开通，";
    					else if(resultCode.equals("10007") || resultCode.equals("10008") || resultCode.equals("10018")) refusal = "当前手机超过日月限额，";
    					else if(resultCode.equals("10001")) refusal = "您所使用的计费方式暂未开通，";
    					else{
    						HandlerMessenger.sendMessage(forwardHandler,12,1,resultMsg);
    						break;
    					}
    					HandlerMessenger.sendMessage(forwardHandler,41, 0, refusal);
    				} else {
    					HandlerMessenger.sendMessage(forwardHandler,12,1,"请重新获取验证码");
    				}
					break;
				case 3:
					// For requestType 3, code "6000" sends two messages: the text, then an 11/15
					// signal with no payload. Codes "10024" and "10018" ask for a new code, and
					// anything else sends 41 with null.
					if(resultCode.equals("6000")){
						HandlerMessenger.sendMessage(forwardHandler, 0, 0, resultMsg);
						HandlerMessenger.sendMessage(forwardHandler,11,15,null);
					} else if(resultCode.equals("10024") || resultCode.equals("10018")){
						//提示重新获取验证码
						HandlerMessenger.sendMessage(forwardHandler, 11, 10, "验证码错误,请重新获取验证码。");
					} else{
						HandlerMessenger.sendMessage(forwardHandler, 41, 0, null);
					}
					break;
				default:
					break;
				}
				break;
			case 1:
			case 2:
			case 3:
				// Types 1 to 3 show the stored parser error message first, so a parse failure wins
				// over any resultCode. Only when there is none do "10019" and "11001" map to the
				// fixed refusal text.
				if(errorMessage != null && !errorMessage.equals(""))
					HandlerMessenger.sendMessage(forwardHandler, 0, 0, errorMessage);
				else{
					if(resultCode.equals("10019") || resultCode.equals("11001")){
						HandlerMessenger.sendMessage(forwardHandler, 41, 0, "您所使用的计费方式暂未开通，");
					} else{
						HandlerMessenger.sendMessage(forwardHandler, 0, 0, resultMsg);
					}
				}
				break;
			case 4:
				switch(PaymentFlowController.currentRequestMode){
				case 0:
					if(resultCode.equals("10032"))
						HandlerMessenger.sendMessage(forwardHandler, 61, 66, resultMsg);
					else if(resultCode.equals("11001")){
						// In mode 0, code "11001" also sets the static codeRequestReady flag
						// before forwarding resultMsg. Every other code except "10032" only
						// forwards resultMsg with 0/0.
						PaymentFlowController.codeRequestReady = true;
						HandlerMessenger.sendMessage(forwardHandler,0,0,resultMsg);
					} else if(resultCode.equals("43911")){
						HandlerMessenger.sendMessage(forwardHandler, 0, 0, resultMsg);
					} else{
						HandlerMessenger.sendMessage(forwardHandler, 0, 0, resultMsg);
					}
					break;
				case 1:
				case 2:
					// In modes 1 and 2, codes "10042", "10040" and "30400" each send a pair of
					// what-61 messages that differ only in the second arg2. Unmatched codes end
					// with 41 and a null payload.
					if(resultCode.equals("10042")){
						HandlerMessenger.sendMessage(forwardHandler, 61, 65, resultMsg);
						HandlerMessenger.sendMessage(forwardHandler, 61, 69, resultMsg);
					} else if(resultCode.equals("10040") || resultCode.equals("30400")){
						HandlerMessenger.sendMessage(forwardHandler,61,65,resultMsg);
						HandlerMessenger.sendMessage(forwardHandler,61,66,resultMsg);
					} else if(resultCode.equals("10007") || resultCode.equals("10008") || resultCode.equals("10017"))
						HandlerMessenger.sendMessage(forwardHandler, 41, 0, "当前手机超过日月限额，");
					else if(resultCode.equals("10037")){
						HandlerMessenger.sendMessage(forwardHandler, 12, 3, resultMsg);
					} else if(resultCode.equals("43911")) HandlerMessenger.sendMessage(forwardHandler, 41, 0, null);
					else HandlerMessenger.sendMessage(forwardHandler, 41, 0, null);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Prints and parses the raw reply without decoding it. Any outcome other than a clean parse
	 * with ChargeStatus "0" sends 28/0. On success, step 0 sends 11/16 and steps 1 to 3 share
	 * 29/0; steps outside 0 to 3 send nothing.
	 */
	public void handleChargeResult(Context context,String orgStr,Handler forwardHandler,int step){
		if(context == null) return;
		System.out.println(orgStr);
		parseChargeResult(orgStr);
		if(parseOk && chargeOk){
			switch(step){
			case 0:
				HandlerMessenger.sendMessage(forwardHandler,11,16,"success");
				break;
			case 1:
			case 2:
			case 3:
				HandlerMessenger.sendMessage(forwardHandler,29,0,"success");
				break;
			default:
				break;
			}
		} else{
			HandlerMessenger.sendMessage(forwardHandler,28,0,null);
		}
	}
}
