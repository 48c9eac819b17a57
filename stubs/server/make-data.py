# STAND-IN for the app's backend (not the real service): writes data.json, the seed data of the
# backend stand-in (stubs/server). Run: python3 stubs/server/make-data.py
import os
import json
H="https://files.example"  # any mapped host serves /static
def t(kr,en,jp): return json.dumps({"kr":kr,"en":en,"jp":jp},ensure_ascii=False)
def n(kr,en,jp): return {"kr":kr,"en":en,"jp":jp}
docs=[];images={};texts={};videos=[]
colors=[0xE57373,0x64B5F6,0x81C784,0xFFB74D,0xBA68C8,0x4DB6AC,0xF06292,0x9575CD]
ci=[0]
def img(name):
    images[name]=colors[ci[0]%len(colors)]; ci[0]+=1; return name
cats=[{"id":"SVCCategory_1","type":"category","title":t("코어","Core","コア"),"name":t("코어","Core","コア"),"userData":{"index":1}},
      {"id":"SVCCategory_2","type":"category","title":t("호흡","Breathing","呼吸"),"name":t("호흡","Breathing","呼吸"),"userData":{"index":2}},
      {"id":"SVCCategory_3","type":"category","title":t("자세","Posture","姿勢"),"name":t("자세","Posture","姿勢"),"userData":{"index":3}}]
masters=[("Mina Park","박미나","パク・ミナ"),("Jun Lee","이준","イ・ジュン")]
classes=[]; lessons=[]
ACC="6000000000001"; POL_PUB="BCpkPublicPolicy001"; POL_PRV="BCpkPrivatePolicy001"
vid=[0]
def video(name, dur):
    # the full Playback API answer, its captions, thumbnails VTT and DASH manifest are made by the
    # server at start from this (Store.addVideo)
    vid[0]+=1; v="60000000000%02d"%vid[0]
    images["thumbs_%s"%v]=colors[ci[0]%len(colors)]; images["poster_%s"%v]=colors[(ci[0]+1)%len(colors)]; ci[0]+=2
    videos.append({"id":v,"name":name,"duration":dur})
    return v
cls_titles=[("코어 깨우기","Waking the Core","コアを目覚めさせる"),("숨의 기술","The Art of Breath","呼吸の技術"),("바른 자세","Good Posture","正しい姿勢"),("골반 밸런스","Pelvic Balance","骨盤バランス")]
for mi,(en,kr,jp) in enumerate(masters):
    mid="SVCDoc_MASTER_%d"%(mi+1)
    docs.append({"id":mid,"type":"MASTER","title":t(kr,en,jp),"subtitle":t("마스터","Master","マスター"),"content":t(kr+" 소개",en+" profile",jp+" 紹介"),
      "userData":{"name":n(kr,en,jp),"job":n("필라테스 강사","Pilates teacher","ピラティス講師"),"index":mi+1},"categoryIds":[cats[mi%3]["id"]],
      "files":{"masterImage1on1":[img("masterImage1on1_%d"%mi)],"classImage2on3":[img("masterImage2on3_%d"%mi)]},"linkedIds":[]})
for c,(kr,en,jp) in enumerate(cls_titles):
    cid="SVCDoc_CLASS_%d"%(c+1); m=docs[c%2]
    m["linkedIds"].append(cid)
    teaser=video(en+" teaser",30000)
    docs.append({"id":cid,"type":"CLASS_INFO","subtype":"CLASS","parentIds":[m["id"]],"categoryIds":[cats[c%3]["id"]],
      "title":t(kr,en,jp),"subtitle":t(kr+" 클래스",en+" class",jp+" クラス"),"content":t(kr+" 클래스 소개입니다.","About "+en+".",jp+"の紹介です。"),
      "userData":{"name":m["userData"]["name"],"job":m["userData"]["job"],"className":n(kr,en,jp),"categoryName":json.loads(cats[c%3]["name"])["en"],"index":c+1,"videoId":teaser,"videoId2on3":teaser,"isTeaser":True,"thumbnail":"%s/static/classImage2on3_%d.png"%(H,c),"lessonCount":3},
      "files":{"classImage2on3":[img("classImage2on3_%d"%c)],"classTeaserImage16on9":[img("classTeaserImage16on9_%d"%c)],"classTeaserVideo16on9":["video_teaser_%d"%c],"masterImage1on1":[m["files"]["masterImage1on1"][0]]}})
    classes.append(cid)
    for li in range(3):
        lid="SVCDoc_LESSON_%d_%d"%(c+1,li+1); dur=(5+li)*60000+12000
        v=video("%s %d"%(en,li+1),dur); v2=video("%s %d vertical"%(en,li+1),dur)
        docs.append({"id":lid,"type":"LESSON","parentIds":[cid],"title":t("%s %d강"%(kr,li+1),"%s lesson %d"%(en,li+1),"%s 第%d回"%(jp,li+1)),
          "subtitle":t(kr,en,jp),"content":t("%d강 내용"%(li+1),"Lesson %d"%(li+1),"第%d回の内容"%(li+1)),
          "userData":{"index":li+1,"videoId":v,"videoIdSub":v2,"playingTime":"%02d:%02d"%(dur//60000,dur//1000%60),"className":n(kr,en,jp),"name":m["userData"]["name"],
                      "thumbnail":"%s/static/poster_%s.png"%(H,v),"isTeaser":li==0},
          "files":{"classImage2on3":[img("lessonImage_%d_%d"%(c,li))]}})
        lessons.append(lid)
    # FAQContainer reads the answer (HTML) from userData.allfaqContentKr/En/Jp
    docs.append({"id":"SVCDoc_FAQ_%d"%(c+1),"type":"FAQ","parentIds":[cid,"SVCDoc_700909930680320"],"title":t("%s: 누구를 위한 클래스인가요?"%kr,"Who is %s for?"%en,"%sは誰のためのクラス？"%jp),
      "userData":{"index":1,"allfaqContentKr":"%s 클래스는 누구나 따라할 수 있습니다."%kr,"allfaqContentEn":"Anyone can follow %s."%en,"allfaqContentJp":"%sは誰でもできます。"%jp}})
docs.append({"id":"SVCDoc_FAQ_0","type":"FAQ","parentIds":["SVCDoc_700909930680320"],"title":t("구독은 어떻게 해지하나요?","How do I cancel?","解約方法は？"),
  "userData":{"index":0,"allfaqContentKr":"스토어에서 해지합니다.","allfaqContentEn":"Cancel in the store.","allfaqContentJp":"ストアで解約します。"}})
for pos in ("Top","Middle","Bottom"):
    f={}
    for l in ("kr","en","jp"): f["homeBanner%s_%s"%(pos,l)]=[img("homeBanner%s_%s"%(pos,l))]
    ud={"link":classes[0],"index":1}
    for k in f: ud["background_"+k]="#%06X"%images[k]
    u="https://www.pelvibex.example/event/"+pos.lower()
    docs.append({"id":"SVCDoc_BANNER_%s"%pos,"type":"BANNER","title":t("배너","Banner","バナー"),"subtitle":t(u+"?l=kr",u+"?l=en",u+"?l=jp"),"userData":ud,"files":f})
for i in range(2):
    docs.append({"id":"SVCDoc_COMINGSOON_%d"%(i+1),"type":"COMINGSOON","title":t("곧 공개 %d"%(i+1),"Coming soon %d"%(i+1),"近日公開 %d"%(i+1)),"subtitle":t("새 클래스","New class","新クラス"),
      "content":t("곧 만나요","See you soon","お楽しみに"),"userData":{"openDate":"2027-0%d-01"%(i+2),"name":docs[i]["userData"]["name"],"className":n("새 클래스","New class","新クラス"),"index":i+1},
      "files":{"comingSoonMainImage16on9":[img("comingSoon_%d"%i)],"comingSoonMainVideo16on9":["video_cs_%d"%i]}})
for i in range(3):
    docs.append({"id":"SVCDoc_INTRO_%d"%(i+1),"type":"INTRO","title":t("인트로 %d"%(i+1),"Intro %d"%(i+1),"イントロ %d"%(i+1)),
      "userData":{"index":i+1,"appTitle":n("PelviBex","PelviBex","PelviBex"),"appSubTitle":n("마스터 클래스","Master classes","マスタークラス")},
      "files":{"appIntroImage":[img("appIntroImage_%d"%i)],"appIntroImage_kr":[img("appIntroImage_kr_%d"%i)],"appIntroImage_en":[img("appIntroImage_en_%d"%i)],"appIntroImage_jp":[img("appIntroImage_jp_%d"%i)]}})
for i,(st,kr,en) in enumerate([("NOTICE","서비스 안내","Service notice"),("NOTICE","업데이트","Update"),("EVENT","이벤트","Event")]):
    docs.append({"id":"SVCDoc_NOTICE_%d"%(i+1),"type":"NOTICE","subtype":st,"title":t(kr,en,en),"content":t(kr+" 내용",en+" text",en+" text"),"userData":{"index":i+1}})
docs.append({"id":"SVCDoc_PRODUCT_ALL","type":"PRODUCT","subtype":"ALL","title":t("전체 구독","All classes","全クラス"),"productName":t("전체 구독","All classes","全クラス"),
   "userData":{"androidId":"pelvibex_all_monthly","productId":"pelvibex_all_monthly","price":"9900000","currency":"KRW","days":30,"duration":30,"name":n("전체 구독","All classes","全クラス")}})
for c,cid in enumerate(classes):
    docs.append({"id":"SVCDoc_PRODUCT_CLASS_%d"%(c+1),"type":"PRODUCT","subtype":"CLASS","parentIds":[cid],"title":t(*cls_titles[c]),"productName":t(*cls_titles[c]),
       "parentId":cid,"userData":{"androidId":"pelvibex_class_%d"%(c+1),"productId":"pelvibex_class_%d"%(c+1),"price":"19900000","currency":"KRW","days":365,"duration":365,"name":n(*cls_titles[c])}})
# the teaser doc of the promotion
docs.append({"id":"SVCDoc_PROMO_1","type":"PROMOTION_TEASER","parentIds":[classes[0]],"title":t("지금 시작하세요","Start now","今すぐ始めよう"),"subtitle":t(cls_titles[0][0],cls_titles[0][1],cls_titles[0][2]),
   "userData":{"videoId":videos[0]["id"],"className":n(*cls_titles[0]) ,"name":docs[0]["userData"]["name"],"appTitle":n("지금 시작하세요","Start now","今すぐ始めよう"),"appSubTitle":n(*cls_titles[0])},
   "files":{"classTeaserImage16on9":[img("promo_1")],"classTeaserVideo16on9":["video_promo_1"]}})
# the video test/BrightcovePlayer asks the Playback API for, by its id
videos.append({"id":"6164149885001","name":"Test player video","duration":60000}); images["thumbs_6164149885001"]=colors[0]; images["poster_6164149885001"]=colors[1]
cols=[{"id":"SVCCollection_697723552813056","type":"TOP_TEASER","title":t("톱 티저","Top teaser","トップ"),"idList":classes[:3]},
      {"id":"SVCCollection_693132692828160","type":"EDITOR_PICK","title":t("에디터 픽","Editor's picks","おすすめ"),"idList":classes[::-1]},
      {"id":"SVCCollection_698735337127936","type":"HOW_ABOUT_THESE","title":t("이건 어때요","How about these","こちらはいかが"),"idList":classes[1:]+classes[:1]},
      {"id":"SVCCollection_693132783632384","type":"TOP10","title":t("톱 10","Top 10","トップ10"),"idList":lessons[:10]},
      {"id":"SVCCollection_CLASS_INFO","type":"CLASS_INFO","title":t("클래스","Classes","クラス"),"idList":classes},
      {"id":"SVCCollection_PROMOTION","type":"PROMOTION_TEASER","title":t("프로모션","Promotion","プロモ"),"idList":["SVCDoc_PROMO_1"]}]
conf=[{"id":"BC_PUBLIC","mode":"PUBLIC","userData":{"accountId":ACC,"policyId":POL_PUB}},{"id":"BC_PRIVATE","mode":"PRIVATE","userData":{"accountId":ACC,"policyId":POL_PRV}}]
for k in list(images): pass
for v in ["video_teaser_%d"%i for i in range(4)]+["video_cs_0","video_cs_1","video_promo_1"]: texts["video/"+v]=""
out={"_about":"Seed data of the backend stand-in (stubs/server): not real content. Docs are the typed items the app lists; title/subtitle/content/name/productName are JSON text by language (kr, en, jp) as the app reads them. images: file id -> placeholder colour (RGB) of a 16x16 PNG made at start. videos: id, name, duration (ms); the server makes their Playback API answers and files from them (a caption VTT per language of captions, the thumbnails VTT, the DASH manifest). texts: more /static/<name> files. No RECEIPT: members stay free until a receipt is posted.",
  "captions":{"ko":["{name} 시작합니다","천천히 숨을 들이쉬세요"],"en":["Let us begin {name}","Breathe in slowly"],"ja":["{name}を始めます","ゆっくり息を吸ってください"]},
  "filesHost":H,"docs":docs,"categories":cats,"collections":cols,"brightcove":conf,"videos":videos,"images":images,"texts":texts}
json.dump(out,open(os.path.join(os.path.dirname(os.path.abspath(__file__)),"data.json"),"w"),ensure_ascii=False,indent=0)
print(len(docs),len(videos),len(images),len(texts))
