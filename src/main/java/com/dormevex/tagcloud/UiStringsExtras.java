/*
 * Fills a caller-supplied table, keyed first by locale code and then by lookup key, with extra
 * user-interface text for sign-in and account errors, ESL scanning and Bluetooth refresh, NFC
 * screen updates, layer ordering, server errors and colour names. load runs a fixed list of writes
 * through three helpers that differ in how many locale maps they fill: addAllLocales fills
 * fifteen, while add and addEnglish fill only "zh" and "en". Most keys are the Chinese text
 * itself, while the addEnglish keys and three addAllLocales keys are English text, and both kinds
 * share the same inner maps. The passed map is the only state, every write is a plain put in
 * source order so a repeated key keeps its last value, and loadFullAudit runs after everything
 * else.
 */
package com.dormevex.tagcloud;

import java.util.Map;

/**
 * Holds no fields, so nothing is kept between calls; every result lives in the map handed to load.
 * Running load twice on the same map writes the same values again for the keys set here rather
 * than adding copies, because each inner map is keyed by the lookup string.
 */
final class UiStringsExtras {
    /**
     * The private constructor keeps the class from being instantiated; load and the helpers are
     * static and are reached through the class name.
     */
    private UiStringsExtras() {}

    /**
     * Changes the given map in place and returns nothing. The map must already hold a writable
     * inner map for each of the fifteen codes that addAllLocales touches: "zh", "en", "fr", "es",
     * "pt", "it", "de", "ja", "ko", "th", "vi", "zh-Hant", "fa", "ar" and "ru". If a code is
     * absent, map.get returns null and the next put throws NullPointerException. Nothing is rolled
     * back, so a throw partway leaves every earlier entry in place. For example, an absent "fr"
     * throws on the very first call, after "zh" and "en" already hold their entries for "登录失败".
     */
    static void load(Map<String, Map<String, String>> map) {
        // These sign-in and account failure messages are stored in all fifteen locales. In these
        // rows the key is repeated as the zh argument, so "zh" maps the Chinese text to itself and
        // the other locales get translations. For example, map.get("fr").get("登录失败") yields "Échec
        // de la connexion" and map.get("ru").get("登录失败") yields "Не удалось войти".
        addAllLocales(map, "登录失败", "登录失败", "Sign-in failed", "Échec de la connexion", "Error al iniciar sesión", "Falha ao entrar", "Accesso non riuscito", "Anmeldung fehlgeschlagen", "サインインに失敗しました", "로그인 실패", "เข้าสู่ระบบไม่สำเร็จ", "Đăng nhập thất bại", "登入失敗", "ورود ناموفق بود", "فشل تسجيل الدخول", "Не удалось войти");
        addAllLocales(map, "注册失败", "注册失败", "Registration failed", "Échec de l’inscription", "Error en el registro", "Falha no cadastro", "Registrazione non riuscita", "Registrierung fehlgeschlagen", "登録に失敗しました", "가입 실패", "ลงทะเบียนไม่สำเร็จ", "Đăng ký thất bại", "註冊失敗", "ثبت\u200cنام ناموفق بود", "فشل التسجيل", "Не удалось зарегистрироваться");
        addAllLocales(map, "激活失败", "激活失败", "Activation failed", "Échec de l’activation", "Error en la activación", "Falha na ativação", "Attivazione non riuscita", "Aktivierung fehlgeschlagen", "アクティベーションに失敗しました", "활성화 실패", "เปิดใช้งานไม่สำเร็จ", "Kích hoạt thất bại", "啟用失敗", "فعال\u200cسازی ناموفق بود", "فشل التفعيل", "Не удалось активировать");
        addAllLocales(map, "发送失败", "发送失败", "Send failed", "Échec de l’envoi", "Error al enviar", "Falha no envio", "Invio non riuscito", "Senden fehlgeschlagen", "送信に失敗しました", "전송 실패", "ส่งไม่สำเร็จ", "Gửi thất bại", "傳送失敗", "ارسال ناموفق بود", "فشل الإرسال", "Не удалось отправить");
        // The key includes full-width Chinese punctuation. Map lookups match the whole string
        // exactly, so a caller that drops the trailing "。" or uses an ASCII comma instead of "，"
        // gets no entry back from any locale.
        addAllLocales(map, "网络连接失败，请检查网络后重试。", "网络连接失败，请检查网络后重试。", "Network connection failed. Check your connection and try again.", "Échec de la connexion réseau. Vérifiez votre connexion et réessayez.", "Error de conexión de red. Compruebe su conexión e inténtelo de nuevo.", "Falha na conexão de rede. Verifique sua conexão e tente novamente.", "Connessione di rete non riuscita. Controlla la connessione e riprova.", "Netzwerkverbindung fehlgeschlagen. Prüfen Sie Ihre Verbindung und versuchen Sie es erneut.", "ネットワーク接続に失敗しました。接続を確認して再試行してください。", "네트워크 연결에 실패했습니다. 연결을 확인한 후 다시 시도하세요.", "การเชื่อมต่อเครือข่ายล้มเหลว โปรดตรวจสอบการเชื่อมต่อแล้วลองอีกครั้ง", "Kết nối mạng thất bại. Kiểm tra kết nối và thử lại.", "網路連線失敗，請檢查網路後重試。", "اتصال شبکه ناموفق بود. اتصال خود را بررسی کرده و دوباره تلاش کنید.", "فشل الاتصال بالشبكة. تحقّق من اتصالك وحاول مرة أخرى.", "Ошибка сетевого подключения. Проверьте подключение и повторите попытку.");
        addAllLocales(map, "邮箱或密码错误", "邮箱或密码错误", "Incorrect email or password.", "E-mail ou mot de passe incorrect.", "Correo o contraseña incorrectos.", "E-mail ou senha incorretos.", "Email o password non corretti.", "E-Mail oder Passwort ist falsch.", "メールアドレスまたはパスワードが正しくありません。", "이메일 또는 비밀번호가 올바르지 않습니다.", "อีเมลหรือรหัสผ่านไม่ถูกต้อง", "Email hoặc mật khẩu không đúng.", "郵箱或密碼錯誤", "ایمیل یا رمز عبور نادرست است.", "البريد الإلكتروني أو كلمة المرور غير صحيحة.", "Неверный адрес эл. почты или пароль.");
        addAllLocales(map, "验证码错误或已过期", "验证码错误或已过期", "The verification code is incorrect or has expired.", "Le code de vérification est incorrect ou a expiré.", "El código de verificación es incorrecto o ha caducado.", "O código de verificação está incorreto ou expirou.", "Il codice di verifica non è corretto o è scaduto.", "Der Bestätigungscode ist falsch oder abgelaufen.", "認証コードが正しくないか、有効期限が切れています。", "인증 코드가 올바르지 않거나 만료되었습니다.", "รหัสยืนยันไม่ถูกต้องหรือหมดอายุแล้ว", "Mã xác minh không đúng hoặc đã hết hạn.", "驗證碼錯誤或已過期", "کد تأیید نادرست است یا منقضی شده است.", "رمز التحقق غير صحيح أو منتهي الصلاحية.", "Код подтверждения неверен или истёк.");
        addAllLocales(map, "请先完成邮箱验证", "请先完成邮箱验证", "Please verify your email before signing in.", "Veuillez d’abord vérifier votre e-mail.", "Verifique primero su correo electrónico.", "Verifique seu e-mail antes de entrar.", "Verifica prima la tua email.", "Bitte bestätigen Sie zuerst Ihre E-Mail-Adresse.", "サインインする前にメールアドレスを認証してください。", "로그인하기 전에 이메일 인증을 완료하세요.", "โปรดยืนยันอีเมลก่อนเข้าสู่ระบบ", "Vui lòng xác minh email trước khi đăng nhập.", "請先完成郵箱驗證", "لطفاً ابتدا ایمیل خود را تأیید کنید.", "يرجى التحقق من بريدك الإلكتروني أولاً.", "Сначала подтвердите адрес эл. почты.");
        addAllLocales(map, "该邮箱已注册", "该邮箱已注册", "This email is already registered.", "Cet e-mail est déjà enregistré.", "Este correo ya está registrado.", "Este e-mail já está cadastrado.", "Questa email è già registrata.", "Diese E-Mail-Adresse ist bereits registriert.", "このメールアドレスは既に登録されています。", "이미 등록된 이메일입니다.", "อีเมลนี้ลงทะเบียนแล้ว", "Email này đã được đăng ký.", "該郵箱已註冊", "این ایمیل قبلاً ثبت شده است.", "هذا البريد الإلكتروني مسجّل بالفعل.", "Этот адрес эл. почты уже зарегистрирован.");
        // Account-lock, rate-limit and generic request failures are also written to every locale.
        // These keys end in "。" just like the displayed Chinese, so the same exact-match rule
        // applies.
        addAllLocales(map, "账号已被锁定，请稍后再试或联系管理员。", "账号已被锁定，请稍后再试或联系管理员。", "This account is locked. Try again later or contact your administrator.", "Ce compte est verrouillé. Réessayez plus tard ou contactez votre administrateur.", "Esta cuenta está bloqueada. Inténtelo más tarde o contacte con su administrador.", "Esta conta está bloqueada. Tente novamente mais tarde ou contate o administrador.", "Questo account è bloccato. Riprova più tardi o contatta l’amministratore.", "Dieses Konto ist gesperrt. Versuchen Sie es später erneut oder wenden Sie sich an Ihren Administrator.", "このアカウントはロックされています。しばらくしてから再試行するか、管理者に連絡してください。", "계정이 잠겼습니다. 잠시 후 다시 시도하거나 관리자에게 문의하세요.", "บัญชีนี้ถูกล็อก โปรดลองอีกครั้งภายหลังหรือติดต่อผู้ดูแลระบบ", "Tài khoản này đã bị khóa. Thử lại sau hoặc liên hệ quản trị viên.", "帳號已被鎖定，請稍後再試或聯絡管理員。", "این حساب قفل شده است. بعداً دوباره تلاش کنید یا با مدیر تماس بگیرید.", "هذا الحساب مقفل. حاول لاحقاً أو تواصل مع المسؤول.", "Учётная запись заблокирована. Повторите попытку позже или обратитесь к администратору.");
        addAllLocales(map, "尝试次数过多，请稍后再试。", "尝试次数过多，请稍后再试。", "Too many attempts. Please try again later.", "Trop de tentatives. Veuillez réessayer plus tard.", "Demasiados intentos. Inténtelo más tarde.", "Muitas tentativas. Tente novamente mais tarde.", "Troppi tentativi. Riprova più tardi.", "Zu viele Versuche. Bitte versuchen Sie es später erneut.", "試行回数が多すぎます。しばらくしてから再試行してください。", "시도 횟수가 너무 많습니다. 잠시 후 다시 시도하세요.", "พยายามหลายครั้งเกินไป โปรดลองอีกครั้งภายหลัง", "Quá nhiều lần thử. Vui lòng thử lại sau.", "嘗試次數過多，請稍後再試。", "تلاش\u200cهای بیش از حد. لطفاً بعداً دوباره تلاش کنید.", "محاولات كثيرة جداً. حاول مرة أخرى لاحقاً.", "Слишком много попыток. Повторите попытку позже.");
        addAllLocales(map, "请求失败，请稍后重试。", "请求失败，请稍后重试。", "Request failed. Please try again later.", "La requête a échoué. Veuillez réessayer plus tard.", "La solicitud falló. Inténtelo más tarde.", "A solicitação falhou. Tente novamente mais tarde.", "Richiesta non riuscita. Riprova più tardi.", "Anfrage fehlgeschlagen. Bitte versuchen Sie es später erneut.", "リクエストに失敗しました。しばらくしてから再試行してください。", "요청에 실패했습니다. 잠시 후 다시 시도하세요.", "คำขอล้มเหลว โปรดลองอีกครั้งภายหลัง", "Yêu cầu thất bại. Vui lòng thử lại sau.", "請求失敗，請稍後重試。", "درخواست ناموفق بود. لطفاً بعداً دوباره تلاش کنید.", "فشل الطلب. حاول مرة أخرى لاحقاً.", "Запрос не выполнен. Повторите попытку позже.");
        // The layer-order controls are filled for all fifteen locales: the group label, to back,
        // down, up and to front. The zh-Hant argument is stored as given, whether it matches the
        // key, as with "置底", or differs from it, as with "置顶", whose zh-Hant value is "置頂".
        addAllLocales(map, "图层顺序", "图层顺序", "Layer order", "Ordre des calques", "Orden de capas", "Ordem das camadas", "Ordine dei livelli", "Ebenenreihenfolge", "レイヤー順序", "레이어 순서", "ลำดับเลเยอร์", "Thứ tự lớp", "圖層順序", "ترتیب لایه", "ترتيب الطبقات", "Порядок слоёв");
        addAllLocales(map, "置底", "置底", "Send to back", "Envoyer à l'arrière-plan", "Enviar al fondo", "Enviar para trás", "Invia dietro", "Nach hinten", "背面へ", "맨 뒤로", "ส่งไปหลังสุด", "Gửi ra sau", "置底", "به عقب بفرست", "أرسل للخلف", "На задний план");
        addAllLocales(map, "下移", "下移", "Move down", "Déplacer vers le bas", "Bajar", "Mover para baixo", "Sposta giù", "Nach unten verschieben", "下に移動", "아래로 이동", "ย้ายลง", "Di chuyển xuống", "下移", "حرکت به پایین", "انقل للأسفل", "Переместить вниз");
        addAllLocales(map, "上移", "上移", "Move up", "Déplacer vers le haut", "Subir", "Mover para cima", "Sposta su", "Nach oben verschieben", "上に移動", "위로 이동", "ย้ายขึ้น", "Di chuyển lên", "上移", "حرکت به بالا", "انقل للأعلى", "Переместить вверх");
        addAllLocales(map, "置顶", "置顶", "Bring to front", "Mettre au premier plan", "Traer al frente", "Trazer para frente", "Porta davanti", "Nach vorne", "前面へ", "맨 앞으로", "นำมาด้านหน้าสุด", "Đưa ra trước", "置頂", "به جلو بیاور", "أحضر للأمام", "На передний план");
        // Several locales receive the same text here: "Position" for en, fr and de. Each is still
        // a separate put into its own locale map, so changing one of those translations later does
        // not touch the others.
        addAllLocales(map, "位置", "位置", "Position", "Position", "Posición", "Posição", "Posizione", "Position", "位置", "위치", "ตำแหน่ง", "Vị trí", "位置", "موقعیت", "الموضع", "Позиция");
        // From here the rows go through add, which fills only "zh" and "en" and uses the key
        // itself as the Chinese value. Tracing this row, map.get("zh").get("知道了") is "知道了" and
        // map.get("en").get("知道了") is "OK", while no other locale map receives this key from this
        // call. The argument right after the key is always the one stored as English.
        add(map, "知道了", "OK", "了解", "확인", "Compris", "Verstanden", "Entendido", "Capito", "Понятно", "Anladım", "حسنًا", "אישור");
        // The workspace intro strings have Chinese keys that embed fixed names, the middle dot and
        // a plus sign. Callers must pass the key text exactly as written here, including the
        // spaces around "·" and "+".
        add(map, "本地工作区 · 蓝牙 + NFC", "Local workspace · Bluetooth + NFC", "ローカルワークスペース · Bluetooth + NFC", "로컬 작업공간 · Bluetooth + NFC", "Espace de travail local · Bluetooth + NFC", "Lokaler Arbeitsbereich · Bluetooth + NFC", "Espacio de trabajo local · Bluetooth + NFC", "Spazio di lavoro locale · Bluetooth + NFC", "Локальное рабочее пространство · Bluetooth + NFC", "Yerel çalışma alanı · Bluetooth + NFC", "مساحة العمل المحلية · Bluetooth + NFC", "סביבת עבודה מקומית · Bluetooth + NFC");
        add(map, "TagHub 工作台", "TagHub workspace", "TagHubワークスペース", "TagHub 작업공간", "Espace de travail TagHub", "TagHub-Arbeitsbereich", "Espacio de trabajo de TagHub", "Area di lavoro TagHub", "Рабочее пространство TagHub", "TagHub çalışma alanı", "مساحة عمل TagHub", "סביבת העבודה של TagHub");
        add(map, "商品、模板和设备可以保存在手机；登录账号后也可以在设备之间同步。", "Products, templates, and devices can be saved on the phone and synced between devices after sign-in.", "商品、テンプレート、デバイスを端末に保存し、サインイン後はデバイス間で同期できます。", "상품, 템플릿 및 기기를 휴대폰에 저장하고 로그인 후 기기 간에 동기화할 수 있습니다.", "Les produits, modèles et appareils peuvent être enregistrés sur le téléphone et synchronisés entre appareils après connexion.", "Produkte, Vorlagen und Geräte können auf dem Telefon gespeichert und nach der Anmeldung zwischen Geräten synchronisiert werden.", "Los productos, plantillas y dispositivos pueden guardarse en el teléfono y sincronizarse entre dispositivos después de iniciar sesión.", "Prodotti, modelli e dispositivi possono essere salvati sul telefono e sincronizzati tra dispositivi dopo l'accesso.", "Товары, шаблоны и устройства можно сохранять на телефоне и синхронизировать между устройствами после входа.", "Ürünler, şablonlar ve cihazlar telefona kaydedilebilir ve oturum açtıktan sonra cihazlar arasında senkronize edilebilir.", "يمكن حفظ المنتجات والقوالب والأجهزة على الهاتف ومزامنتها بين الأجهزة بعد تسجيل الدخول.", "ניתן לשמור מוצרים, תבניות והתקנים בטלפון ולסנכרן ביניהם לאחר הכניסה.");
        // These are the ESL discovery and binding messages. Two different keys describe the case
        // where no ESL is found: one here with a retry hint and a short form further down. Each is
        // an independent entry with its own English value.
        add(map, "搜索并保存 ESL", "Find and save ESLs", "ESLを検索して保存", "ESL 검색 및 저장", "Rechercher et enregistrer des ESL", "ESLs suchen und speichern", "Buscar y guardar ESL", "Cerca e salva ESL", "Найти и сохранить ESL", "ESL'leri bul ve kaydet", "العثور على علامات ESL وحفظها", "איתור ושמירת תגיות ESL");
        add(map, "未发现 ESL，请靠近设备后重试。", "No ESL found. Move closer to the device and try again.", "ESLが見つかりません。デバイスに近づいてもう一度お試しください。", "ESL을 찾을 수 없습니다. 기기에 가까이 다가가 다시 시도하세요.", "Aucun ESL trouvé. Rapprochez-vous de l'appareil et réessayez.", "Keine ESL gefunden. Nähern Sie sich dem Gerät und versuchen Sie es erneut.", "No se encontró ningún ESL. Acérquese al dispositivo y vuelva a intentarlo.", "Nessun ESL trovato. Avvicinati al dispositivo e riprova.", "ESL не найден. Подойдите ближе к устройству и повторите попытку.", "ESL bulunamadı. Cihaza yaklaşın ve tekrar deneyin.", "لم يتم العثور على أي علامة ESL. اقترب من الجهاز وحاول مرة أخرى.", "לא נמצאו תגיות ESL. התקרבו להתקן ונסו שוב.");
        // This key ends with "。". The next row's key adds "或扫描", drops "本地" and has no final
        // punctuation. They are distinct keys with distinct English values, so callers must use
        // the exact variant they display.
        add(map, "请选择本地 ESL、商品和模板。", "Choose a local ESL, product, and template.", "ローカルESL、商品、テンプレートを選択してください。", "로컬 ESL, 상품 및 템플릿을 선택하세요.", "Sélectionnez un ESL local, un produit et un modèle.", "Wählen Sie eine lokale ESL, ein Produkt und eine Vorlage aus.", "Seleccione un ESL local, un producto y una plantilla.", "Seleziona un ESL locale, un prodotto e un modello.", "Выберите локальный ESL, товар и шаблон.", "Yerel bir ESL, ürün ve şablon seçin.", "اختر علامة ESL محلية ومنتج\u064b\u0627 وقالب\u064b\u0627.", "בחרו תגית ESL מקומית, מוצר ותבנית.");
        add(map, "请选择或扫描 ESL、商品和模板", "Choose or scan an ESL, product, and template", "ESL、商品、テンプレートを選択またはスキャン", "ESL, 상품 및 템플릿을 선택하거나 스캔하세요", "Sélectionnez ou scannez un ESL, un produit et un modèle", "Wählen oder scannen Sie eine ESL, ein Produkt und eine Vorlage", "Seleccione o escanee un ESL, un producto y una plantilla", "Seleziona o scansiona un ESL, un prodotto e un modello", "Выберите или отсканируйте ESL, товар и шаблон", "Bir ESL, ürün ve şablon seçin veya tarayın", "اختر أو امسح علامة ESL ومنتج\u064b\u0627 وقالب\u064b\u0627", "בחרו או סרקו תגית ESL, מוצר ותבנית");
        // Reports that a local binding also queued a refresh task. Like the other add rows, it is
        // stored for zh and en only.
        add(map, "本地绑定成功，已创建待刷新任务", "Local binding succeeded. A pending refresh task was created.", "ローカル連携に成功しました。更新待ちタスクを作成しました。", "로컬 바인딩에 성공했습니다. 새로고침 대기 작업이 생성되었습니다.", "Association locale réussie. Une tâche de mise à jour a été créée.", "Lokale Verknüpfung erfolgreich. Eine ausstehende Aktualisierungsaufgabe wurde erstellt.", "Vinculación local correcta. Se creó una tarea de actualización pendiente.", "Associazione locale riuscita. È stata creata un'attività di aggiornamento in attesa.", "Локальная привязка выполнена. Создана задача ожидающего обновления.", "Yerel bağlama başarılı. Bekleyen bir yenileme görevi oluşturuldu.", "تم الربط المحلي بنجاح. تم إنشاء مهمة تحديث معلّقة.", "הקישור המקומי הצליח. נוצרה משימת רענון ממתינה.");
        add(map, "选择本机 ESL", "Choose a local ESL", "本機のESLを選択", "로컬 ESL 선택", "Choisir un ESL local", "Lokale ESL auswählen", "Elegir un ESL local", "Scegli un ESL locale", "Выберите локальный ESL", "Yerel ESL seçin", "اختر علامة ESL محلية", "בחירת תגית ESL מקומית");
        // The batch Bluetooth refresh strings cover choosing bound ESLs, starting the batch, the
        // empty-selection warning and the completion notice. Only "zh" and "en" receive these keys
        // from this method, so a lookup in any other locale map finds nothing written here.
        add(map, "选择一个或多个已绑定的 ESL，按顺序完成蓝牙更新。", "Choose one or more bound ESLs to update them over Bluetooth in order.", "連携済みのESLを1つ以上選択し、順番にBluetooth更新を実行します。", "바인딩된 ESL을 하나 이상 선택하여 순서대로 Bluetooth 업데이트를 진행하세요.", "Sélectionnez un ou plusieurs ESL associés pour les mettre à jour en Bluetooth dans l'ordre.", "Wählen Sie eine oder mehrere gebundene ESLs aus, um sie der Reihe nach per Bluetooth zu aktualisieren.", "Seleccione uno o más ESL vinculados para actualizarlos por Bluetooth en orden.", "Seleziona uno o più ESL associati per aggiornarli in ordine tramite Bluetooth.", "Выберите один или несколько привязанных ESL для последовательного обновления по Bluetooth.", "Bluetooth üzerinden sırayla güncellemek için bağlı bir veya daha fazla ESL seçin.", "اختر علامة ESL مرتبطة واحدة أو أكثر لتحديثها عبر Bluetooth بالترتيب.", "בחרו תגית ESL קשורה אחת או יותר לעדכון לפי הסדר באמצעות Bluetooth.");
        add(map, "选择本地刷新任务", "Choose local refresh tasks", "ローカル更新タスクを選択", "로컬 새로고침 작업 선택", "Choisir des tâches de mise à jour locales", "Lokale Aktualisierungsaufgaben auswählen", "Elegir tareas de actualización locales", "Scegli le attività di aggiornamento locali", "Выберите локальные задачи обновления", "Yerel yenileme görevlerini seçin", "اختر مهام التحديث المحلية", "בחירת משימות רענון מקומיות");
        add(map, "开始批量刷新", "Start batch refresh", "一括更新を開始", "일괄 새로고침 시작", "Démarrer la mise à jour groupée", "Stapelaktualisierung starten", "Iniciar actualización por lotes", "Avvia aggiornamento batch", "Начать пакетное обновление", "Toplu yenilemeyi başlat", "بدء التحديث الجماعي", "התחלת רענון אצווה");
        add(map, "至少选择一个 ESL", "Select at least one ESL", "少なくとも1台のESLを選択してください", "ESL을 하나 이상 선택하세요", "Sélectionnez au moins un ESL", "Wählen Sie mindestens eine ESL aus", "Seleccione al menos un ESL", "Seleziona almeno un ESL", "Выберите хотя бы один ESL", "En az bir ESL seçin", "اختر علامة ESL واحدة على الأقل", "בחרו תגית ESL אחת לפחות");
        add(map, "批量刷新完成", "Batch refresh complete", "一括更新が完了しました", "일괄 새로고침 완료", "Mise à jour groupée terminée", "Stapelaktualisierung abgeschlossen", "Actualización por lotes completada", "Aggiornamento batch completato", "Пакетное обновление завершено", "Toplu yenileme tamamlandı", "اكتمل التحديث الجماعي", "רענון האצווה הושלם");
        add(map, "开始本地刷新", "Start local refresh", "ローカル更新を開始", "로컬 새로고침 시작", "Démarrer la mise à jour locale", "Lokale Aktualisierung starten", "Iniciar actualización local", "Avvia aggiornamento locale", "Начать локальное обновление", "Yerel yenilemeyi başlat", "بدء التحديث المحلي", "התחלת רענון מקומי");
        // This is the outcome of refreshing a single target. The not-found text repeats the scan
        // prompt's retry advice but is a separate key containing "目标", so it does not collide with
        // the scan message.
        add(map, "未找到目标 ESL，请靠近设备后重试。", "Target ESL not found. Move closer to the device and try again.", "対象のESLが見つかりません。デバイスに近づいてもう一度お試しください。", "대상 ESL을 찾을 수 없습니다. 기기에 가까이 다가가 다시 시도하세요.", "ESL cible introuvable. Rapprochez-vous de l'appareil et réessayez.", "Ziel-ESL nicht gefunden. Nähern Sie sich dem Gerät und versuchen Sie es erneut.", "No se encontró el ESL objetivo. Acérquese al dispositivo y vuelva a intentarlo.", "ESL di destinazione non trovato. Avvicinati al dispositivo e riprova.", "Целевой ESL не найден. Подойдите ближе к устройству и повторите попытку.", "Hedef ESL bulunamadı. Cihaza yaklaşın ve tekrar deneyin.", "لم يتم العثور على علامة ESL المستهدفة. اقترب من الجهاز وحاول مرة أخرى.", "תגית היעד לא נמצאה. התקרבו להתקן ונסו שוב.");
        add(map, "本地刷新成功", "Local refresh succeeded", "ローカル更新に成功しました", "로컬 새로고침 성공", "Mise à jour locale réussie", "Lokale Aktualisierung erfolgreich", "Actualización local correcta", "Aggiornamento locale riuscito", "Локальное обновление выполнено", "Yerel yenileme başarılı", "نجح التحديث المحلي", "הרענון המקומי הצליח");
        // The NFC screen-update flow starts here: the preview title, the hold-near-the-label
        // instruction, waiting for the label model, the NFC-off prompt with its settings button,
        // and the completion notice. All are zh and en only.
        add(map, "写屏预览", "Screen update preview", "画面更新プレビュー", "화면 업데이트 미리보기", "Aperçu de mise à jour de l'écran", "Vorschau der Bildschirmaktualisierung", "Vista previa de actualización de pantalla", "Anteprima aggiornamento schermo", "Предпросмотр обновления экрана", "Ekran güncelleme önizlemesi", "معاينة تحديث الشاشة", "תצוגה מקדימה של עדכון מסך");
        add(map, "准备就绪。开始后请将手机 NFC 区域持续贴近价签。", "Ready. After starting, keep the phone's NFC area close to the label.", "準備完了です。開始後はスマートフォンのNFC領域をタグに近づけたままにしてください。", "준비되었습니다. 시작 후 휴대폰의 NFC 영역을 태그 가까이에 계속 대세요.", "Prêt. Après le démarrage, gardez la zone NFC du téléphone près de l'étiquette.", "Bereit. Halten Sie nach dem Start den NFC-Bereich des Telefons nahe am Etikett.", "Listo. Después de iniciar, mantenga la zona NFC del teléfono cerca de la etiqueta.", "Pronto. Dopo l'avvio, tieni l'area NFC del telefono vicino all'etichetta.", "Готово. После запуска держите NFC-область телефона рядом с ценником.", "Hazır. Başlattıktan sonra telefonun NFC alanını etikete yakın tutun.", "جاهز. بعد البدء، أبقِ منطقة NFC في الهاتف قريبة من الملصق.", "מוכן. לאחר ההתחלה, השאירו את אזור ה-NFC בטלפון קרוב לתגית.");
        add(map, "等待读取价签型号", "Waiting to read the label model", "タグモデルの読み取りを待機中", "태그 모델 읽기를 기다리는 중", "En attente de lecture du modèle de l'étiquette", "Warten auf das Lesen des Etikettenmodells", "Esperando leer el modelo de la etiqueta", "In attesa di leggere il modello dell'etichetta", "Ожидание чтения модели ценника", "Etiket modelinin okunması bekleniyor", "في انتظار قراءة طراز الملصق", "ממתין לקריאת דגם התגית");
        add(map, "请开启 NFC", "Please turn on NFC", "NFCをオンにしてください", "NFC를 켜세요", "Veuillez activer le NFC", "Bitte aktivieren Sie NFC", "Active NFC", "Attiva NFC", "Включите NFC", "Lütfen NFC'yi açın", "يرجى تشغيل NFC", "הפעילו NFC");
        add(map, "请先在系统设置中开启 NFC，然后返回重试。", "Turn on NFC in system settings first, then return and try again.", "まずシステム設定でNFCをオンにしてから戻って再試行してください。", "먼저 시스템 설정에서 NFC를 켠 후 돌아와 다시 시도하세요.", "Activez d'abord le NFC dans les réglages système, puis revenez et réessayez.", "Aktivieren Sie NFC zuerst in den Systemeinstellungen und versuchen Sie es erneut.", "Active primero el NFC en los ajustes del sistema y vuelva a intentarlo.", "Attiva prima NFC nelle impostazioni di sistema, poi torna e riprova.", "Сначала включите NFC в системных настройках, затем вернитесь и повторите попытку.", "Önce sistem ayarlarından NFC'yi açın, ardından dönüp tekrar deneyin.", "شغّل NFC أولاً من إعدادات النظام، ثم عد وحاول مرة أخرى.", "הפעילו תחילה NFC בהגדרות המערכת, חזרו ונסו שוב.");
        add(map, "打开设置", "Open settings", "設定を開く", "설정 열기", "Ouvrir les réglages", "Einstellungen öffnen", "Abrir ajustes", "Apri impostazioni", "Открыть настройки", "Ayarları aç", "فتح الإعدادات", "פתיחת ההגדרות");
        add(map, "NFC 写屏完成", "NFC screen update complete", "NFC画面更新が完了しました", "NFC 화면 업데이트 완료", "Mise à jour de l'écran NFC terminée", "NFC-Bildschirmaktualisierung abgeschlossen", "Actualización de pantalla NFC completada", "Aggiornamento schermo NFC completato", "Обновление экрана по NFC завершено", "NFC ekran güncellemesi tamamlandı", "اكتمل تحديث الشاشة عبر NFC", "עדכון מסך ה-NFC הושלם");
        // The key ends with the single ellipsis character "…" rather than three periods, so a
        // lookup written with "..." will not match this entry.
        add(map, "正在扫描附近 ESL…", "Scanning for nearby ESLs…", "近くのESLをスキャン中…", "주변 ESL을 스캔하는 중…", "Recherche d'ESL à proximité…", "Suche nach ESLs in der Nähe…", "Buscando ESL cercanos…", "Scansione degli ESL vicini…", "Сканирование ближайших ESL…", "Yakındaki ESL'ler taranıyor…", "جارٍ البحث عن علامات ESL القريبة…", "סורק תגיות ESL בקרבת מקום…");
        // This short no-ESL message is a different key from the longer one with the retry hint
        // above. Both coexist in the same inner maps, each with its own English text.
        add(map, "未发现 ESL。", "No ESL found.", "ESLが見つかりません。", "ESL을 찾을 수 없습니다.", "Aucun ESL trouvé.", "Keine ESL gefunden.", "No se encontró ningún ESL.", "Nessun ESL trovato.", "ESL не найден.", "ESL bulunamadı.", "لم يتم العثور على علامة ESL.", "לא נמצאו תגיות ESL.");
        // The NFC template explanation and the label for templates kept only on the phone are
        // written for zh and en only.
        add(map, "NFC 模板可以在手机上创建、复制和编辑。登录账号后可同步到其他设备。", "NFC templates can be created, copied, and edited on the phone. Sign in to sync them to other devices.", "NFCテンプレートはスマートフォンで作成、コピー、編集できます。サインインすると他のデバイスと同期できます。", "휴대폰에서 NFC 템플릿을 생성, 복사 및 편집할 수 있습니다. 로그인하면 다른 기기와 동기화할 수 있습니다.", "Les modèles NFC peuvent être créés, copiés et modifiés sur le téléphone. Connectez-vous pour les synchroniser avec d'autres appareils.", "NFC-Vorlagen können auf dem Telefon erstellt, kopiert und bearbeitet werden. Melden Sie sich an, um sie mit anderen Geräten zu synchronisieren.", "Las plantillas NFC se pueden crear, copiar y editar en el teléfono. Inicie sesión para sincronizarlas con otros dispositivos.", "I modelli NFC possono essere creati, copiati e modificati sul telefono. Accedi per sincronizzarli con altri dispositivi.", "NFC-шаблоны можно создавать, копировать и редактировать на телефоне. Войдите, чтобы синхронизировать их с другими устройствами.", "NFC şablonları telefonda oluşturulabilir, kopyalanabilir ve düzenlenebilir. Diğer cihazlarla senkronize etmek için giriş yapın.", "يمكن إنشاء قوالب NFC ونسخها وتحريرها على الهاتف. سجّل الدخول لمزامنتها مع الأجهزة الأخرى.", "ניתן ליצור, להעתיק ולערוך תבניות NFC בטלפון. היכנסו כדי לסנכרן אותן עם התקנים אחרים.");
        add(map, "手机本地模板", "Phone-local template", "スマートフォンのローカルテンプレート", "휴대폰 로컬 템플릿", "Modèle local du téléphone", "Lokale Telefonvorlage", "Plantilla local del teléfono", "Modello locale del telefono", "Локальный шаблон телефона", "Telefon yerel şablonu", "قالب الهاتف المحلي", "תבנית מקומית בטלפון");
        // This row switches to addEnglish, whose key is the English text. The zh argument becomes
        // the Chinese value and the fourth argument becomes the English one, which equals the key
        // in these rows. Traced: map.get("zh").get("Sign out") is "退出登录" and
        // map.get("en").get("Sign out") is "Sign out". English keys share inner maps with Chinese
        // ones, so if one ever equalled another, the later put would replace the earlier.
        addEnglish(map, "Sign out", "退出登录", "登出", "Sign out", "ログアウト", "로그아웃", "Se déconnecter", "Abmelden", "Cerrar sesión", "Esci", "Выйти", "Oturumu kapat", "تسجيل الخروج", "התנתק");
        addEnglish(map, "Close", "关闭", "關閉", "Close", "閉じる", "닫기", "Fermer", "Schließen", "Cerrar", "Chiudi", "Закрыть", "Kapat", "إغلاق", "סגירה");
        addEnglish(map, "Cancel", "取消", "取消", "Cancel", "キャンセル", "취소", "Annuler", "Abbrechen", "Cancelar", "Annulla", "Отмена", "İptal", "إلغاء", "ביטול");
        // The whole English sentence is the key. Rewording the displayed English therefore means
        // changing the key in every lookup that uses it, or the lookup stops finding the entry.
        addEnglish(map, "We will send an English verification email to this address.", "我们将向此地址发送英文验证邮件。", "我們會將英文驗證郵件傳送至此地址。", "We will send an English verification email to this address.", "このアドレスに英語の確認メールを送信します。", "이 주소로 영어 인증 이메일을 보냅니다.", "Nous enverrons un e-mail de vérification en anglais à cette adresse.", "Wir senden eine englische Bestätigungs-E-Mail an diese Adresse.", "Enviaremos un correo de verificación en inglés a esta dirección.", "Invieremo un'e-mail di verifica in inglese a questo indirizzo.", "Мы отправим на этот адрес письмо для подтверждения на английском языке.", "Bu adrese İngilizce doğrulama e-postası göndereceğiz.", "سنرسل رسالة تحقق باللغة الإنجليزية إلى هذا العنوان.", "נשלח לכתובת הזו הודעת אימות באנגלית.");
        addEnglish(map, "Register a TagHub account", "注册 TagHub 账号", "TagHubアカウントを登録", "Register a TagHub account", "TagHubアカウントを登録", "TagHub 계정 등록", "Créer un compte TagHub", "TagHub-Konto registrieren", "Registrar una cuenta de TagHub", "Registra un account TagHub", "Зарегистрировать аккаунт TagHub", "TagHub hesabı kaydet", "تسجيل حساب TagHub", "רישום חשבון TagHub");
        addEnglish(map, "Send verification email", "发送验证邮件", "確認メールを送信", "Send verification email", "確認メールを送信", "인증 이메일 보내기", "Envoyer l'e-mail de vérification", "Bestätigungs-E-Mail senden", "Enviar correo de verificación", "Invia e-mail di verifica", "Отправить письмо для подтверждения", "Doğrulama e-postası gönder", "إرسال رسالة التحقق", "שליחת הודעת אימות");
        addEnglish(map, "Activate your TagHub account", "激活 TagHub 账号", "TagHubアカウントを有効化", "Activate your TagHub account", "TagHubアカウントを有効化", "TagHub 계정 활성화", "Activer votre compte TagHub", "TagHub-Konto aktivieren", "Activar su cuenta de TagHub", "Attiva il tuo account TagHub", "Активировать аккаунт TagHub", "TagHub hesabınızı etkinleştirin", "تفعيل حساب TagHub", "הפעלת חשבון TagHub");
        addEnglish(map, "Activate", "激活", "有効化", "Activate", "有効化", "활성화", "Activer", "Aktivieren", "Activar", "Attiva", "Активировать", "Etkinleştir", "تفعيل", "הפעלה");
        addEnglish(map, "Email verified. Signing in…", "邮箱已验证，正在登录…", "メールを確認しました。サインイン中…", "Email verified. Signing in…", "メールを確認しました。サインイン中…", "이메일이 확인되었습니다. 로그인 중…", "E-mail vérifié. Connexion…", "E-Mail bestätigt. Anmeldung läuft…", "Correo verificado. Iniciando sesión…", "E-mail verificata. Accesso in corso…", "Электронная почта подтверждена. Выполняется вход…", "E-posta doğrulandı. Oturum açılıyor…", "تم التحقق من البريد الإلكتروني. جارٍ تسجيل الدخول…", "האימייל אומת. מתחבר…");
        addEnglish(map, "Sign in to TagHub", "登录 TagHub", "TagHubにサインイン", "Sign in to TagHub", "TagHubにサインイン", "TagHub에 로그인", "Se connecter à TagHub", "Bei TagHub anmelden", "Iniciar sesión en TagHub", "Accedi a TagHub", "Войти в TagHub", "TagHub'a giriş yap", "تسجيل الدخول إلى TagHub", "כניסה ל-TagHub");
        addEnglish(map, "Sign in", "登录", "登入", "Sign in", "サインイン", "로그인", "Se connecter", "Anmelden", "Iniciar sesión", "Accedi", "Войти", "Giriş yap", "تسجيل الدخول", "התחברות");
        addEnglish(map, "Signed in to TagHub", "已登录 TagHub", "TagHubにログインしました", "Signed in to TagHub", "TagHubにログインしました", "TagHub에 로그인했습니다", "Connecté à TagHub", "Bei TagHub angemeldet", "Sesión iniciada en TagHub", "Accesso effettuato a TagHub", "Выполнен вход в TagHub", "TagHub'a giriş yapıldı", "تم تسجيل الدخول إلى TagHub", "נכנסת ל-TagHub");
        // These three rows use addAllLocales with an English key, so the key and the zh argument
        // differ. map.get("zh").get("NFC template") is "NFC 模板", map.get("en").get("NFC template")
        // is "NFC template", and the other thirteen locales are filled too.
        addAllLocales(map, "NFC template", "NFC 模板", "NFC template", "Modèle NFC", "Plantilla NFC", "Modelo NFC", "Modello NFC", "NFC-Vorlage", "NFCテンプレート", "NFC 템플릿", "เทมเพลต NFC", "Mẫu NFC", "NFC 範本", "قالب NFC", "قالب NFC", "Шаблон NFC");
        addAllLocales(map, "Product ID", "商品 ID", "Product ID", "ID produit", "ID de producto", "ID do produto", "ID prodotto", "Produkt-ID", "商品ID", "상품 ID", "รหัสสินค้า", "ID sản phẩm", "商品 ID", "شناسه محصول", "معرّف المنتج", "ID товара");
        addAllLocales(map, "completed", "已完成", "Completed", "Terminé", "Completado", "Concluído", "Completato", "Abgeschlossen", "完了", "완료", "เสร็จแล้ว", "Đã hoàn thành", "已完成", "تکمیل\u200cشده", "مكتمل", "Завершено");
        // These rows return to addEnglish: the cloud-refresh notice, the account label and the
        // workspace subtitle get only zh and en entries.
        addEnglish(map, "TagHub cloud data refreshed", "TagHub 云端数据已刷新", "TagHub雲端資料已更新", "TagHub cloud data refreshed", "TagHubクラウドデータを更新しました", "TagHub 클라우드 데이터가 새로고침되었습니다", "Données cloud TagHub actualisées", "TagHub-Cloud-Daten aktualisiert", "Datos en la nube de TagHub actualizados", "Dati cloud TagHub aggiornati", "Данные TagHub в облаке обновлены", "TagHub bulut verileri yenilendi", "تم تحديث بيانات TagHub السحابية", "נתוני הענן של TagHub רועננו");
        addEnglish(map, "TagHub account", "TagHub 账号", "TagHub帳號", "TagHub account", "TagHubアカウント", "TagHub 계정", "Compte TagHub", "TagHub-Konto", "Cuenta de TagHub", "Account TagHub", "Аккаунт TagHub", "TagHub hesabı", "حساب TagHub", "חשבון TagHub");
        addEnglish(map, "Bluetooth + NFC ESL workspace", "蓝牙 + NFC ESL 工作区", "藍牙 + NFC ESL 工作區", "Bluetooth + NFC ESL workspace", "Bluetooth + NFC ESLワークスペース", "Bluetooth + NFC ESL 작업공간", "Espace de travail ESL Bluetooth + NFC", "Bluetooth + NFC ESL-Arbeitsbereich", "Espacio de trabajo ESL Bluetooth + NFC", "Area di lavoro ESL Bluetooth + NFC", "Рабочее пространство ESL Bluetooth + NFC", "Bluetooth + NFC ESL çalışma alanı", "مساحة عمل ESL عبر Bluetooth وNFC", "סביבת עבודה של ESL Bluetooth + NFC");
        // Template-server and network error texts go through add, for zh and en only. Their keys
        // are the Chinese message, so English users see, for example, "The server rejected the
        // request" when the lookup key is "服务器拒绝了请求".
        add(map, "用户名、密码或服务器地址不正确", "Username, password, or server address is incorrect", "ユーザー名、パスワード、またはサーバーアドレスが正しくありません", "사용자 이름, 비밀번호 또는 서버 주소가 올바르지 않습니다", "Nom d'utilisateur, mot de passe ou adresse du serveur incorrect", "Benutzername, Passwort oder Serveradresse ist falsch", "El nombre de usuario, la contraseña o la dirección del servidor no son correctos", "Nome utente, password o indirizzo del server non corretti", "Неверное имя пользователя, пароль или адрес сервера", "Kullanıcı adı, şifre veya sunucu adresi hatalı", "اسم المستخدم أو كلمة المرور أو عنوان الخادم غير صحيح", "שם המשתמש, הסיסמה או כתובת השרת שגויים");
        add(map, "服务器没有返回模板内容", "The server did not return template content", "サーバーからテンプレートの内容が返されませんでした", "서버에서 템플릿 콘텐츠를 반환하지 않았습니다", "Le serveur n'a pas renvoyé le contenu du modèle", "Der Server hat keinen Vorlageninhalt zurückgegeben", "El servidor no devolvió el contenido de la plantilla", "Il server non ha restituito il contenuto del modello", "Сервер не вернул содержимое шаблона", "Sunucu şablon içeriği döndürmedi", "لم يُرجع الخادم محتوى القالب", "השרת לא החזיר תוכן תבנית");
        add(map, "模板保存失败", "Template save failed", "テンプレートの保存に失敗しました", "템플릿 저장 실패", "Échec de l'enregistrement du modèle", "Vorlage konnte nicht gespeichert werden", "Error al guardar la plantilla", "Salvataggio del modello non riuscito", "Не удалось сохранить шаблон", "Şablon kaydedilemedi", "فشل حفظ القالب", "שמירת התבנית נכשלה");
        add(map, "无法取得模板创建参数", "Unable to obtain template creation parameters", "テンプレート作成パラメータを取得できません", "템플릿 생성 매개변수를 가져올 수 없습니다", "Impossible d'obtenir les paramètres de création du modèle", "Vorlagenerstellungsparameter konnten nicht abgerufen werden", "No se pudieron obtener los parámetros de creación de la plantilla", "Impossibile ottenere i parametri di creazione del modello", "Не удалось получить параметры создания шаблона", "Şablon oluşturma parametreleri alınamıyor", "تعذر الحصول على معلمات إنشاء القالب", "לא ניתן לקבל את פרמטרי יצירת התבנית");
        add(map, "无法打开服务器登录页", "Unable to open the server sign-in page", "サーバーのログインページを開けません", "서버 로그인 페이지를 열 수 없습니다", "Impossible d'ouvrir la page de connexion du serveur", "Server-Anmeldeseite konnte nicht geöffnet werden", "No se puede abrir la página de inicio de sesión del servidor", "Impossibile aprire la pagina di accesso del server", "Не удалось открыть страницу входа на сервере", "Sunucu giriş sayfası açılamıyor", "تعذر فتح صفحة تسجيل الدخول إلى الخادم", "לא ניתן לפתוח את דף הכניסה לשרת");
        add(map, "模板服务器登录失败", "Template server sign-in failed", "テンプレートサーバーへのログインに失敗しました", "템플릿 서버 로그인 실패", "Échec de la connexion au serveur de modèles", "Anmeldung am Vorlagenserver fehlgeschlagen", "Error al iniciar sesión en el servidor de plantillas", "Accesso al server dei modelli non riuscito", "Не удалось войти на сервер шаблонов", "Şablon sunucusu girişi başarısız", "فشل تسجيل الدخول إلى خادم القوالب", "הכניסה לשרת התבניות נכשלה");
        add(map, "服务器跳转失败", "Server redirection failed", "サーバーのリダイレクトに失敗しました", "서버 리디렉션 실패", "Échec de la redirection du serveur", "Serverumleitung fehlgeschlagen", "Error de redirección del servidor", "Reindirizzamento del server non riuscito", "Ошибка перенаправления сервера", "Sunucu yönlendirmesi başarısız", "فشلت إعادة توجيه الخادم", "הפניית השרת נכשלה");
        // Two nearly identical keys describe a label that has no image: this one uses "可领取" and a
        // later one uses "待刷新". Each maps to its own English sentence, so callers must use the one
        // they mean.
        add(map, "该价签当前没有可领取的刷新图像", "No refresh image is available for this label", "このラベルに取得できる更新画像はありません", "이 태그에는 가져올 새로고침 이미지가 없습니다", "Aucune image de mise à jour n'est disponible pour cette étiquette", "Für dieses Etikett ist kein Aktualisierungsbild verfügbar", "No hay ninguna imagen de actualización disponible para esta etiqueta", "Nessuna immagine di aggiornamento disponibile per questa etichetta", "Для этого ценника нет доступного изображения обновления", "Bu etiket için kullanılabilir yenileme görüntüsü yok", "لا توجد صورة تحديث متاحة لهذا الملصق", "אין תמונת רענון זמינה עבור תגית זו");
        add(map, "服务器拒绝了请求", "The server rejected the request", "サーバーがリクエストを拒否しました", "서버가 요청을 거부했습니다", "Le serveur a rejeté la demande", "Der Server hat die Anfrage abgelehnt", "El servidor rechazó la solicitud", "Il server ha rifiutato la richiesta", "Сервер отклонил запрос", "Sunucu isteği reddetti", "رفض الخادم الطلب", "השרת דחה את הבקשה");
        add(map, "网络请求失败，请检查服务器和网络", "Network request failed. Check the server and network.", "ネットワーク要求に失敗しました。サーバーとネットワークを確認してください。", "네트워크 요청에 실패했습니다. 서버와 네트워크를 확인하세요.", "Échec de la requête réseau. Vérifiez le serveur et le réseau.", "Netzwerkanfrage fehlgeschlagen. Prüfen Sie Server und Netzwerk.", "Error en la solicitud de red. Compruebe el servidor y la red.", "Richiesta di rete non riuscita. Controlla il server e la rete.", "Сетевой запрос не выполнен. Проверьте сервер и сеть.", "Ağ isteği başarısız oldu. Sunucuyu ve ağı kontrol edin.", "فشل طلب الشبكة. تحقق من الخادم والشبكة.", "בקשת הרשת נכשלה. בדקו את השרת והרשת.");
        add(map, "服务器没有识别到该蓝牙价签", "The server did not recognize this Bluetooth label", "サーバーがこのBluetoothラベルを認識しませんでした", "서버가 이 Bluetooth 태그를 인식하지 못했습니다", "Le serveur n'a pas reconnu cette étiquette Bluetooth", "Der Server hat dieses Bluetooth-Etikett nicht erkannt", "El servidor no reconoció esta etiqueta Bluetooth", "Il server non ha riconosciuto questa etichetta Bluetooth", "Сервер не распознал этот Bluetooth-ценник", "Sunucu bu Bluetooth etiketini tanımadı", "لم يتعرف الخادم على علامة Bluetooth هذه", "השרת לא זיהה את תגית ה-Bluetooth הזו");
        add(map, "该价签当前没有待刷新的图像", "This label has no image waiting for refresh", "このラベルには更新待ちの画像がありません", "이 태그에는 새로고침 대기 이미지가 없습니다", "Cette étiquette n'a aucune image en attente de mise à jour", "Für dieses Etikett liegt kein Bild zur Aktualisierung vor", "Esta etiqueta no tiene ninguna imagen pendiente de actualización", "Questa etichetta non ha immagini in attesa di aggiornamento", "Для этого ценника нет изображения, ожидающего обновления", "Bu etikette yenilenmeyi bekleyen görüntü yok", "لا توجد صورة بانتظار التحديث لهذا الملصق", "לתגית זו אין תמונה שממתינה לרענון");
        add(map, "服务器没有返回刷新任务", "The server did not return a refresh task", "サーバーから更新タスクが返されませんでした", "서버에서 새로고침 작업을 반환하지 않았습니다", "Le serveur n'a pas renvoyé de tâche de mise à jour", "Der Server hat keine Aktualisierungsaufgabe zurückgegeben", "El servidor no devolvió una tarea de actualización", "Il server non ha restituito un'attività di aggiornamento", "Сервер не вернул задачу обновления", "Sunucu yenileme görevi döndürmedi", "لم يُرجع الخادم مهمة تحديث", "השרת לא החזיר משימת רענון");
        // The binding status and the model-pending note come next. The parentheses in the second
        // key are the full-width "（" and "）", which a lookup must reproduce exactly.
        add(map, "未绑定", "Not bound", "未連携", "바인딩되지 않음", "Non associé", "Nicht gebunden", "No vinculado", "Non associato", "Не привязан", "Bağlı değil", "غير مرتبط", "לא מקושר");
        add(map, "型号待确认（BLE 广播未携带分辨率）", "Model pending confirmation (the BLE advertisement contained no resolution)", "モデル確認待ち（BLEブロードキャストに解像度がありません）", "모델 확인 대기 중(BLE 브로드캐스트에 해상도 없음)", "Modèle à confirmer (la diffusion BLE ne contient pas la résolution)", "Modellbestätigung ausstehend (BLE-Anzeige enthielt keine Auflösung)", "Modelo pendiente de confirmación (la emisión BLE no incluyó la resolución)", "Modello in attesa di conferma (la trasmissione BLE non includeva la risoluzione)", "Модель ожидает подтверждения (BLE-трансляция не содержит разрешение)", "Model onayı bekleniyor (BLE yayını çözünürlük içermiyor)", "الطراز بانتظار التأكيد (إعلان BLE لا يتضمن الدقة)", "הדגם ממתין לאישור (שידור ה-BLE לא כלל רזולוציה)");
        // Colour names are keyed by a single Chinese character and followed by the "颜色" label. The
        // key alone decides the output; for example, map.get("en").get("蓝") is "Blue" and
        // map.get("zh").get("蓝") is "蓝".
        add(map, "黑", "Black", "黒", "검정", "Noir", "Schwarz", "Negro", "Nero", "Чёрный", "Siyah", "أسود", "שחור");
        add(map, "白", "White", "白", "흰색", "Blanc", "Weiß", "Blanco", "Bianco", "Белый", "Beyaz", "أبيض", "לבן");
        add(map, "红", "Red", "赤", "빨강", "Rouge", "Rot", "Rojo", "Rosso", "Красный", "Kırmızı", "أحمر", "אדום");
        add(map, "黄", "Yellow", "黄", "노랑", "Jaune", "Gelb", "Amarillo", "Giallo", "Жёлтый", "Sarı", "أصفر", "צהוב");
        add(map, "橙", "Orange", "オレンジ", "주황", "Orange", "Orange", "Naranja", "Arancione", "Оранжевый", "Turuncu", "برتقالي", "כתום");
        add(map, "绿", "Green", "緑", "초록", "Vert", "Grün", "Verde", "Verde", "Зелёный", "Yeşil", "أخضر", "ירוק");
        add(map, "青", "Cyan", "シアン", "청록", "Cyan", "Cyan", "Cian", "Ciano", "Голубой", "Camgöbeği", "سماوي", "ציאן");
        add(map, "蓝", "Blue", "青", "파랑", "Bleu", "Blau", "Azul", "Blu", "Синий", "Mavi", "أزرق", "כחול");
        add(map, "紫", "Purple", "紫", "보라", "Violet", "Violett", "Morado", "Viola", "Фиолетовый", "Mor", "بنفسجي", "סגול");
        add(map, "颜色", "Color", "色", "색상", "Couleur", "Farbe", "Color", "Colore", "Цвет", "Renk", "اللون", "צבע");
        // These are the refresh action labels and the notices for a product saved on the phone and
        // a successful direct local refresh, all zh and en only.
        add(map, "扫描附近并开始刷新", "Scan nearby and start refresh", "近くをスキャンして更新を開始", "주변을 스캔하고 새로고침 시작", "Scanner à proximité et lancer la mise à jour", "In der Nähe scannen und Aktualisierung starten", "Escanear cerca e iniciar actualización", "Scansiona nelle vicinanze e avvia aggiornamento", "Сканировать рядом и начать обновление", "Yakını tara ve yenilemeyi başlat", "مسح الأجهزة القريبة وبدء التحديث", "סריקת הסביבה והתחלת רענון");
        add(map, "开始刷新", "Start refresh", "更新を開始", "새로고침 시작", "Démarrer la mise à jour", "Aktualisierung starten", "Iniciar actualización", "Avvia aggiornamento", "Начать обновление", "Yenilemeyi başlat", "بدء التحديث", "התחלת רענון");
        add(map, "商品已保存在手机", "Product saved on the phone", "商品を端末に保存しました", "상품이 휴대폰에 저장되었습니다", "Produit enregistré sur le téléphone", "Produkt auf dem Telefon gespeichert", "Producto guardado en el teléfono", "Prodotto salvato sul telefono", "Товар сохранён на телефоне", "Ürün telefona kaydedildi", "تم حفظ المنتج على الهاتف", "המוצר נשמר בטלפון");
        add(map, "本地直刷成功", "Direct local refresh succeeded", "ローカル直接更新に成功しました", "로컬 직접 새로고침 성공", "Mise à jour directe locale réussie", "Direkte lokale Aktualisierung erfolgreich", "Actualización directa local correcta", "Aggiornamento diretto locale riuscito", "Прямое локальное обновление выполнено", "Doğrudan yerel yenileme başarılı", "نجح التحديث المحلي المباشر", "הרענון המקומי הישיר הצליח");
        // The one-character key "错" yields "Error" under en and itself under zh.
        add(map, "错", "Error", "エラー", "오류", "Erreur", "Fehler", "Error", "Errore", "Ошибка", "Hata", "خطأ", "שגיאה");
        // This call runs last with the same map. Because put replaces an earlier mapping, any key
        // it writes that was already set here ends up with its value.
        loadFullAudit(map);
    }

    // Only the "zh" (the key itself) and "en" entries are stored; the other translations are ignored.
    private static void add(Map<String, Map<String, String>> map, String key, String english, String ja, String ko, String fr, String de, String es, String it, String ru, String tr, String ar, String he) {
        // The key doubles as the Chinese value, so for add rows a zh lookup returns the same
        // string it was given.
        map.get("zh").put(key, key);
        // The argument right after the key is the only translation kept. Putting it into "en"
        // replaces any earlier English value for the same key.
        map.get("en").put(key, english);
    }

    /**
     * Writes one entry per locale in fixed parameter order: zh, en, fr, es, pt, it, de, ja, ko,
     * th, vi, zh-Hant, fa, ar, ru. Every parameter is a String, so a row with two arguments
     * swapped still compiles and silently stores text under the wrong locale. The key is separate
     * from the zh argument, which lets English-keyed rows use this helper. Each put needs its
     * locale map to exist; the first absent one throws after the earlier locales of that row are
     * already written.
     */
    private static void addAllLocales(Map<String, Map<String, String>> map, String key, String zh, String en, String fr, String es, String pt, String it, String de, String ja, String ko, String th, String vi, String zhHant, String fa, String ar, String ru) {
        // Unlike add, the zh value comes from the zh argument, not from the key, so English-keyed
        // rows get real Chinese text here.
        map.get("zh").put(key, zh);
        map.get("en").put(key, en);
        map.get("fr").put(key, fr);
        map.get("es").put(key, es);
        map.get("pt").put(key, pt);
        map.get("it").put(key, it);
        map.get("de").put(key, de);
        map.get("ja").put(key, ja);
        map.get("ko").put(key, ko);
        map.get("th").put(key, th);
        map.get("vi").put(key, vi);
        // The locale code here is the hyphenated "zh-Hant". The outer map must use that exact
        // spelling for this put to find its inner map.
        map.get("zh-Hant").put(key, zhHant);
        map.get("fa").put(key, fa);
        map.get("ar").put(key, ar);
        map.get("ru").put(key, ru);
    }

    // Only the "zh" and "en" entries are stored; the other translations are ignored.
    private static void addEnglish(Map<String, Map<String, String>> map, String key, String zh, String zhHant, String english, String ja, String ko, String fr, String de, String es, String it, String ru, String tr, String ar, String he) {
        // Stores the second argument as the Chinese value; the key, which is English in every
        // addEnglish row, is not copied into zh.
        map.get("zh").put(key, zh);
        // The English value is the fourth positional argument, after key, zh and zhHant. In every
        // row of load it equals the key, so the en map returns an English key unchanged.
        map.get("en").put(key, english);
    }

    /**
     * Audits the whole table: every key that has English text but no entry in another language
     * gets the English text there, so no language falls back to the Chinese key. Entries that
     * exist are kept.
     */
    private static void loadFullAudit(Map<String, Map<String, String>> map) {
        Map<String, String> english = map.get("en");
        for (Map.Entry<String, Map<String, String>> locale : map.entrySet()) {
            if (locale.getKey().equals("zh") || locale.getKey().equals("en")) continue;
            for (Map.Entry<String, String> entry : english.entrySet()) {
                locale.getValue().putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }
}
